package app.notifications;

import java.util.List;

public final class BcaMerchantSource extends NotificationParser {
    // Matches "menerima pembayaran QRIS sebesar Rp<amount>" with an optional "dari <payer>"
    public static final f2.f_2 merchantPattern;
    public static final BcaMerchantSource INSTANCE = new BcaMerchantSource();
    public static final List<String> packageNames = n1.a_2.B("com.bca.msb");

    static {
        // Under MULTILINE, $ ties the phrase to the end of its line. The lazy amount leaves a
        // trailing period out of the number, so "Rp1.000." captures "1.000".
        merchantPattern = new f2.f_2("(?i)\\bmenerima\\s+pembayaran\\s+QRIS\\s+sebesar\\s+Rp\\.?\\s*([0-9][0-9.,]*?)(?:\\s+dari\\s+([^.\\n]+))?\\s*\\.?\\s*$", f2.g_2.MULTILINE);
    }

    @Override // app.notifications.NotificationParser
    public final String getKey() {
        return "bca_merchant";
    }

    @Override // app.notifications.NotificationParser
    public final String getName() {
        return "Merchant BCA";
    }

    @Override // app.notifications.NotificationParser
    public final List<String> getPackageNames() {
        return packageNames;
    }

    @Override // app.notifications.NotificationParser
    public final PaymentInfo parse(ObservedNotification notification) {
        String text = notification.joinNonBlankTexts();
        a0.a_2 match = f2.f_2.b(merchantPattern, text);
        if (match != null) {
            String amountText = (String) ((f2.e_2) match.D()).get(1);
            Long amount = AmountExtractor.parseAmount(amountText);
            // An unparseable captured amount drops through to the generic extraction below.
            if (amount != null) {
                long value = amount;
                String payer = f2.h_2.X((String) ((f2.e_2) match.D()).get(2)).toString();
                // A blank payer is stored as null.
                if (f2.h_2.Q(payer)) {
                    payer = null;
                }
                return new PaymentInfo(value, null, payer, 6);
            }
        }
        // Fall back to the generic amount extraction
        Number number = AmountExtractor.extractAmount(notification.joinNonBlankTexts());
        if (number == null) {
            return null;
        }
        return new PaymentInfo(number.longValue(), null, null, 14);
    }
}
