/*
 * Turns a notification from the one listed merchant package into a payment: parse joins the
 * notification's non-blank texts, lets AmountExtractor find an amount and wraps it in a
 * PaymentInfo, while getKey, getName and getPackageNames identify this handler to the rest of the
 * pipeline.
 */
package app.notifications;

import java.util.List;

import o1.ArrayUtils;

public final class BniMerchantHandler extends NotificationParser {
    public static final BniMerchantHandler INSTANCE = new BniMerchantHandler();

    public static final List packageNames = ArrayUtils.asList("id.co.bni.merchant");

    @Override
    public final String getName() {
        return "BNI Merchant";
    }

    @Override
    public final String getKey() {
        return "bni_merchant";
    }

    @Override
    public final List getPackageNames() {
        return packageNames;
    }

    @Override
    public final PaymentInfo parse(ObservedNotification observedNotification) {
        Number amount = AmountExtractor.extractAmount(observedNotification.joinNonBlankTexts());
        // With no amount found, parse returns null instead of a PaymentInfo.
        if (amount != null) {
            // longValue drops any fractional part the extracted Number carries.
            long value = amount.longValue();
            return new PaymentInfo(value, null, null, 14);
        }
        return null;
    }
}
