/*
 * Turns notifications from the listed package into a PaymentInfo. It first tries a QRIS receipt
 * pattern that yields the amount and an optional payer. If that pattern does not match, or its
 * amount cannot be parsed, it falls back to generic amount extraction over the same joined text
 * with no payer. The two paths pass different final constructor arguments, 10 and 14.
 */
package app.notifications;

import java.util.List;
import java.util.regex.Pattern;

import a0.MatchResult;
import f2.GroupList;
import f2.RegexPattern;
import f2.StringUtils;
import o1.ArrayUtils;

public final class BcaMerchantSource extends NotificationParser {
    // Matches "menerima pembayaran QRIS sebesar Rp<amount>" with an optional "dari <payer>"
    public static final RegexPattern merchantPattern;
    public static final BcaMerchantSource INSTANCE = new BcaMerchantSource();
    public static final List<String> packageNames = ArrayUtils.asList("com.bca.msb");

    static {
        // The amount group is lazy and the line must end after an optional "dari" clause and
        // period, so "sebesar Rp15.000 dari Budi." captures "15.000" and "Budi". The payer group
        // stops at the first period or newline. MULTILINE lets "$" end any line of the joined
        // text.
        merchantPattern = new RegexPattern("(?i)\\bmenerima\\s+pembayaran\\s+QRIS\\s+sebesar\\s+Rp\\.?\\s*([0-9][0-9.,]*?)(?:\\s+dari\\s+([^.\\n]+))?\\s*\\.?\\s*$", Pattern.MULTILINE);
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
        MatchResult match = RegexPattern.match(merchantPattern, text);
        if (match != null) {
            String amountText = (String) ((GroupList) match.groups()).get(1);
            // A null here skips to the generic fallback instead of returning early.
            Long amount = AmountExtractor.parseAmount(amountText);
            if (amount != null) {
                long value = amount;
                String payer = StringUtils.trim((String) ((GroupList) match.groups()).get(2)).toString();
                // A blank payer becomes null, so PaymentInfo never receives an empty name.
                if (StringUtils.isBlank(payer)) {
                    payer = null;
                }
                return new PaymentInfo(value, payer, null, 10);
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
