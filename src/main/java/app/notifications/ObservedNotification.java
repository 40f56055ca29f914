/*
 * Holds one posted notification: source package, app name, title, text, long text and post time.
 * joinNonBlankTexts gives parsers a single string to match against. equals and hashCode cover all
 * six fields.
 */
package app.notifications;

import java.util.ArrayList;

import f2.StringUtils;
import h0.HashUtil;
import o1.ArrayUtils;
import o1.CollectionUtils;
import z1.NullSafeEquals;

/**
 * Notifikasi yang diamati: paket sumber, nama aplikasi, judul, teks,
 * teks panjang dan waktu posting.
 */

public final class ObservedNotification{
    /**
     * equals calls equals on sourcePackage, sourceApp, text and bigText, so these must be non-null
     * there. title is compared null-safely.
     */
    public final String sourcePackage;

    public final String sourceApp;

    public final String title;

    public final String text;

    public final String bigText;

    public final long postedAtMillis;
    public ObservedNotification(String sourcePackage, String sourceApp, String title, String text, String bigText,long postedAtMillis) {
        this.sourcePackage = sourcePackage;
        this.sourceApp = sourceApp;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.postedAtMillis = postedAtMillis;
    }

    /** Gabungkan judul, teks dan teks panjang yang tidak kosong, dipisah baris baru. */
    public final String joinNonBlankTexts() {
        // The order title, text, long text is kept in the joined result.
        Iterable texts = ArrayUtils.asList(new String[]{this.title, this.text, this.bigText});
        ArrayList nonBlankTexts = new ArrayList<>();
        for (Object element : texts) {
            // Blank parts are skipped, so no empty lines appear. For example, title "Pembayaran",
            // text "" and long text "Rp 10.000" join to "Pembayaran\nRp 10.000".
            if (!StringUtils.isBlank((String) element)) {
                nonBlankTexts.add(element);
            }
        }
        return CollectionUtils.join(
                nonBlankTexts,
                "\n",
                null,
                null,
                null,
                62);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof ObservedNotification
                && this.sourcePackage.equals(((ObservedNotification) other).sourcePackage)
                && this.sourceApp.equals(((ObservedNotification) other).sourceApp)
                && NullSafeEquals.equal(this.title, ((ObservedNotification) other).title)
                && this.text.equals(((ObservedNotification) other).text)
                && this.bigText.equals(((ObservedNotification) other).bigText)
                && this.postedAtMillis == ((ObservedNotification) other).postedAtMillis;
    }

    @Override
    public int hashCode() {
        // Each text field is folded in with multiplier 31 through HashUtil.hash. The post time's
        // hash is added last without being multiplied.
        int result = this.sourcePackage.hashCode() * 31;
        result = HashUtil.hash(this.sourceApp, result, 31);
        result = HashUtil.hash(this.title, result, 31);
        result = HashUtil.hash(this.text, result, 31);
        result = HashUtil.hash(this.bigText, result, 31);
        return Long.hashCode(this.postedAtMillis) + result;
    }

    @Override
    public String toString() {
        return "ObservedNotification(sourcePackage="
                + this.sourcePackage + ", sourceApp="
                + this.sourceApp + ", title="
                + this.title + ", text="
                + this.text + ", bigText="
                + this.bigText + ", postedAtMillis="
                + this.postedAtMillis + ')';
    }
}
