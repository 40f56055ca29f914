/*
 * Carries a parsed payment: an amount, a currency that is always "IDR", and an optional sender
 * name and payment source.
 */
package app.notifications;

import h0.HashUtil;
import z1.NullSafeEquals;

public final class PaymentInfo {
    public final long amount;

    public final String currency;

    public final String senderName;

    public final String paymentSource;

    /**
     * Bit 4 of mask discards senderName and bit 8 discards paymentSource; other bits have no
     * effect. For example, mask 14 leaves both null, and mask 0 keeps both.
     */
    public PaymentInfo(long amount, String senderName, String paymentSource, int mask) {
        String str2 = (mask & 4) != 0 ? null : senderName;
        String str3 = (mask & 8) != 0 ? null : paymentSource;
        this.amount = amount;
        // The currency is fixed to "IDR" whatever the arguments are.
        this.currency = "IDR";
        this.senderName = str2;
        this.paymentSource = str3;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof PaymentInfo
                && this.amount == ((PaymentInfo) other).amount
                && this.currency.equals(((PaymentInfo) other).currency)
                && NullSafeEquals.equal(this.senderName, ((PaymentInfo) other).senderName)
                && NullSafeEquals.equal(this.paymentSource, ((PaymentInfo) other).paymentSource);
    }

    @Override
    public int hashCode() {
        // A null senderName or paymentSource contributes 0 to the hash, which matches the
        // null-safe comparison in equals.
        int hashCode = Long.hashCode(this.amount) * 31;
        int hash = HashUtil.hash(this.currency, hashCode, 31);
        String str = this.senderName;
        int hashCode2 = (hash + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.paymentSource;
        return hashCode2 + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PaymentInfo(amount=" + this.amount + ", currency=" + this.currency
                + ", senderName=" + this.senderName + ", paymentSource=" + this.paymentSource + ')';
    }
}
