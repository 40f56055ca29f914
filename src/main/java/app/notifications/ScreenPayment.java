/*
 * Holds a payment read from the screen: a required title, an optional short id and an amount.
 * equals and hashCode compare these field by field.
 */
package app.notifications;

import z1.NullSafeEquals;

public final class ScreenPayment {

    public final String title;
    public final String shortId;
    public final long amount;

    public ScreenPayment(String title, String shortId, long amount) {
        // A null title throws NullPointerException here, which lets hashCode call title.hashCode
        // without a check.
        title.getClass();
        this.title = title;
        this.shortId = shortId;
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenPayment)) {
            return false;
        }
        ScreenPayment that = (ScreenPayment) o;
        return NullSafeEquals.equal(this.title, that.title)
                && NullSafeEquals.equal(this.shortId, that.shortId)
                && this.amount == that.amount;
    }

    @Override
    public int hashCode() {
        int hash = title.hashCode();
        // A null shortId contributes 0 to the hash.
        int result =  (hash * 31) + (shortId == null ? 0 : shortId.hashCode());
        return result * 31 + Long.hashCode(amount);
    }

    @Override
    public String toString() {
        return "ScreenPayment(title=" + title
                + ", shortId=" + shortId
                + ", amount=" + amount + ")";
    }
}
