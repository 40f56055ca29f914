/*
 * Turns GoPay Merchant / GoBiz notifications from two packages into a PaymentInfo. parse first
 * tries a QRIS receipt pattern on the joined texts and converts the captured amount with
 * AmountExtractor.parseAmount. If the pattern does not match, it falls back to
 * AmountExtractor.extractAmount on the whole text.
 */
package app.notifications;

import java.util.List;

import a0.MatchResult;
import f2.GroupList;
import f2.RegexPattern;
import o1.ArrayUtils;

public final class GoPayMerchantParser extends NotificationParser {

    public static final GoPayMerchantParser instance = new GoPayMerchantParser();

    public static final List<String> packageNames =
            ArrayUtils.asList("com.gojek.gopaymerchant", "com.gojek.resto");

    /**
     * The (?is) flags make matching case-insensitive and let dot span newlines. [^\n]* still keeps
     * "Pembayaran QRIS" and "diterima" on one line. For example, "Pembayaran QRIS diterima\nRp
     * 15.000 di Toko" captures "15.000".
     */
    public static final RegexPattern amountPattern = new RegexPattern(
            "(?is)\\bPembayaran\\s+QRIS\\b[^\\n]*\\bditerima\\b.*?\\bRp\\.?"
                    + "\\s*([0-9][0-9.,]*)\\s+di\\b");

    @Override
    public String getName() {
        return "GoPay Merchant / GoBiz";
    }

    @Override
    public String getKey() {
        return "gopay_merchant";
    }

    @Override
    public List<String> getPackageNames() {
        return packageNames;
    }

    @Override
    public PaymentInfo parse(ObservedNotification observedNotification) {
        String body = observedNotification.joinNonBlankTexts();
        MatchResult match = RegexPattern.match(amountPattern, body);
        // If the pattern matches but the captured text does not parse, there is no fallback and
        // parse returns null.
        if (match != null) {
            String group = (String) ((GroupList) match.groups()).get(1);
            Number parseAmount = AmountExtractor.parseAmount(group);
            if (parseAmount != null) {
                // Mask 14 sets bits 4 and 8, so senderName and paymentSource are both null.
                return new PaymentInfo(parseAmount.longValue(), null, null, 14);
            }
        } else {
            String joinNonBlankTexts = observedNotification.joinNonBlankTexts();
            Number extractAmount = AmountExtractor.extractAmount(joinNonBlankTexts);
            if (extractAmount != null) {
                return new PaymentInfo(extractAmount.longValue(), null, null, 14);
            }
        }
        return null;
    }
}
