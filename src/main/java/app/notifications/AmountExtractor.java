package app.notifications;

import java.util.regex.Matcher;

import f2.RegexPattern;

/** Finds rupiah amounts such as "Rp25.000", "Rp. 1,250,000.00" or "IDR 500" in notification text. */
public final class AmountExtractor {
    public static final RegexPattern amountPattern = new RegexPattern("(?i)\\b(?:Rp|IDR)\\.?\\s?([0-9][0-9.,]*)");

    private AmountExtractor() {
    }

    /**
     * Dots and commas are thousand separators, except a last one followed by one or two digits,
     * which starts a decimal part that is dropped: "25.000,00" gives 25000. Null when no number
     * remains.
     */
    public static Long parseAmount(String text) {
        String amount = text.strip();
        int last = Math.max(amount.lastIndexOf('.'), amount.lastIndexOf(','));
        int decimals = amount.length() - last - 1;
        if (last >= 0 && decimals >= 1 && decimals <= 2) {
            amount = amount.substring(0, last);
        }
        try {
            return Long.parseLong(amount.replace(".", "").replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first amount in the text that parses, or null. */
    public static Long extractAmount(String text) {
        Matcher matcher = amountPattern.pattern.matcher(text);
        while (matcher.find()) {
            Long amount = parseAmount(matcher.group(1));
            if (amount != null) {
                return amount;
            }
        }
        return null;
    }
}
