/*
 * Pins down the text rules of the amount extractor and three merchant parsers using plain
 * notifications built by a helper. The tests cover which separators and trailing marks an amount
 * may have, which words must come before it, and which amount and payer each parser returns.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParserRulesTest {
    /**
     * Fixed package, app name, an empty extra text and time 0, so only the title and text differ
     * between cases.
     */
    private static ObservedNotification observed(String title, String text) {
        return new ObservedNotification("pkg", "App", title, text, "", 0L);
    }

    @Test
    public void amountRules() {
        // Dots or commas may group thousands, and a decimal part after the last separator is
        // dropped, so 25.000,00 and 1,250,000.5 keep only the whole amount.
        assertEquals(Long.valueOf(25000), AmountExtractor.parseAmount("25.000"));
        assertEquals(Long.valueOf(1250000), AmountExtractor.parseAmount("1,250,000"));
        assertEquals(Long.valueOf(25000), AmountExtractor.parseAmount("25.000,00"));
        assertEquals(Long.valueOf(1250000), AmountExtractor.parseAmount("1,250,000.5"));
        // A trailing dot is ignored, a lone dot is no number, and a value too big for a long gives
        // null instead of overflowing.
        assertEquals(Long.valueOf(1000), AmountExtractor.parseAmount("1.000."));
        assertNull(AmountExtractor.parseAmount("."));
        assertNull(AmountExtractor.parseAmount("99999999999999999999"));

        // extractAmount needs a currency marker such as IDR, Rp or Rp. before the number; Total or
        // Rupiah is not enough. An overflowing first match is skipped, and the next one, Rp 2.000,
        // is used.
        assertEquals(Long.valueOf(500), AmountExtractor.extractAmount("Masuk IDR 500 dari kasir"));
        assertEquals(Long.valueOf(7500), AmountExtractor.extractAmount("Rp. 7.500"));
        assertEquals(Long.valueOf(2000), AmountExtractor.extractAmount("Rp99999999999999999999 lalu Rp 2.000"));
        assertNull(AmountExtractor.extractAmount("Total 25.000"));
        assertNull(AmountExtractor.extractAmount("Rupiah 25.000"));
    }

    @Test
    public void bcaReadsAmountAndPayer() {
        // The period after Rp1.000 ends the sentence rather than acting as a separator, and the
        // payer is the word after dari.
        PaymentInfo payment = BcaMerchantSource.INSTANCE.parse(
                observed("QRIS", "Anda menerima pembayaran QRIS sebesar Rp1.000. dari ANI"));
        assertEquals(new PaymentInfo(1000, "ANI", null, 8), payment);

        // Without dari, the amount is still found, but the payer is null and the last field is 14
        // instead of 8.
        assertEquals(new PaymentInfo(1000, null, null, 14), BcaMerchantSource.INSTANCE.parse(
                observed("QRIS", "menerima pembayaran QRIS sebesar Rp1.000.\nTerima kasih")));
        // Other wording falls back to any amount in the texts, with no payer.
        assertEquals(new PaymentInfo(30000, null, null, 14),
                BcaMerchantSource.INSTANCE.parse(observed("Dana masuk Rp 30.000", "dari BUDI")));
        // A QRIS text with no amount gives null, not a zero payment.
        assertNull(BcaMerchantSource.INSTANCE.parse(observed("Info", "Promo QRIS hari ini")));
    }

    @Test
    public void bniTakesAnyAmount() {
        assertEquals(new PaymentInfo(15000, null, null, 14),
                BniMerchantHandler.INSTANCE.parse(observed("Transaksi", "IDR 15.000 diterima")));
        // An empty text gives null.
        assertNull(BniMerchantHandler.INSTANCE.parse(observed("Transaksi", "")));
    }

    @Test
    public void goPayReadsTheAmountBeforeDi() {
        // The amount right before di wins over an earlier one in the same text.
        assertEquals(new PaymentInfo(25000, null, null, 14), GoPayMerchantParser.instance.parse(
                observed("Pembayaran QRIS diterima", "Saldo Rp5.000 lalu Rp25.000 di Toko")));
        // With no di, the only amount is the one taken.
        assertEquals(new PaymentInfo(8000, null, null, 14),
                GoPayMerchantParser.instance.parse(observed("GoPay", "Kamu dapat Rp8.000")));
        // The phrase must be on one line with "diterima".
        assertEquals(new PaymentInfo(5000, null, null, 14), GoPayMerchantParser.instance.parse(
                observed("Pembayaran QRIS", "diterima Rp5.000 lalu Rp3.000 di Toko")));
    }
}
