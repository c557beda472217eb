/*
 * Plain JVM tests of SmsKeywords. They cover the text normalization used when adding and removing
 * keywords, amount parsing and the spend check, masking in notes, migration of stored settings,
 * and JSON that falls back to an empty list when corrupt.
 */
package app.myinventory

import app.myinventory.SmsKeywords.AddResult
import app.myinventory.SmsKeywords.RemoveResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsKeywordsTest {
    /**
     * A second keyword in Latin script lets the test check case-insensitive matching.
     */
    private val list = listOf("برداشت", "Withdraw")

    @Test
    fun addAndRemoveCompareNormalizedText() {
        // Outer spaces and zero-width non-joiners are trimmed, a no-break space becomes a plain
        // space, and Arabic letter forms become Persian forms.
        assertEquals("کارت ملی", SmsKeywords.normalize(" \u200Cكارت\u00A0 ملي "))
        // The inner run of spaces collapses to one, and the new keyword goes at the end.
        assertEquals(AddResult.Added(list + "خرید کالا"), SmsKeywords.add(list, "  خرید   کالا "))
        // Matching ignores case, so an all-caps form counts as the stored keyword.
        assertEquals(AddResult.Duplicate, SmsKeywords.add(list, "WITHDRAW"))
        // Text made only of spaces and zero-width joiners normalizes to empty.
        assertEquals(AddResult.Empty, SmsKeywords.add(list, " \u200C\u200D "))
        // Removal also ignores case and returns the remaining list.
        assertEquals(RemoveResult.Removed(listOf("برداشت")), SmsKeywords.remove(list, "withdraw"))
        assertEquals(RemoveResult.NotFound, SmsKeywords.remove(list, "خرید"))
        // The only keyword left cannot be removed.
        assertEquals(RemoveResult.LastOneBlocked, SmsKeywords.remove(listOf("برداشت"), "برداشت"))
    }

    @Test
    fun parseAmountTakesOnlyUnambiguousAmountsInToman() {
        // Persian digits and thousands separators are read. The amount comes out a tenth of the
        // written figure, 1,250,000 giving 125000.
        assertEquals("125000", SmsKeywords.parseAmount("برداشت: ۱,۲۵۰,۰۰۰ ریال"))
        assertEquals("50000", SmsKeywords.parseAmount("خرید 50,000 تومان"))
        assertEquals("7000", SmsKeywords.parseAmount("مبلغ 7000 ریال معادل تومان"))
        // A number with no currency word is not treated as an amount.
        assertNull(SmsKeywords.parseAmount("کد تایید 12345"))
        assertNull(SmsKeywords.parseAmount("برداشت 5 ریال"))
        // The amount is readable, but the body has none of the list's keywords, so spendAmount
        // gives null.
        assertNull(SmsKeywords.spendAmount("واریز 50,000 تومان", list))
    }

    @Test
    fun cleanNoteMasksCardAndAccountNumbersAndDropsBalance() {
        // The line break becomes a space, the card number becomes ****, and the clause after the
        // amount is dropped.
        assertEquals(
            "برداشت از کارت **** مبلغ 1,250,000 ریال",
            SmsKeywords.cleanNote("برداشت از کارت 6037-9975-1234-5678\nمبلغ 1,250,000 ریال مانده 9,000,000 ریال")
        )
        // Even a three-digit account number is masked, while the figure after the purchase word
        // stays.
        assertEquals("حساب **** خرید 12", SmsKeywords.cleanNote("حساب 123 خرید 12"))
    }

    @Test
    fun migrateKeepsAStoredListAndReplacesABlankOldPhrase() {
        // Any stored list, whatever the other two arguments are, means there is nothing to
        // migrate.
        assertNull(SmsKeywords.migrate("[\"خرید\"]", true, "x"))
        assertEquals(SmsKeywords.Migration(listOf("برداشت"), false), SmsKeywords.migrate(null, false, null))
        // A blank old phrase falls back to the default keyword and gives the true flag.
        assertEquals(SmsKeywords.Migration(listOf("برداشت"), true), SmsKeywords.migrate("[]", true, " \u200C "))
        // Corrupt stored JSON is treated as no list, and the normalized old phrase becomes the
        // only keyword.
        assertEquals(SmsKeywords.Migration(listOf("خرید کالا"), false), SmsKeywords.migrate("{bad", true, " خرید  کالا"))
    }

    @Test
    fun fromJsonDegradesCorruptInputToEmpty() {
        // An object, not an array, gives an empty list.
        assertEquals(emptyList<String>(), SmsKeywords.fromJson("{\"a\":1}"))
        assertEquals(emptyList<String>(), SmsKeywords.fromJson("[\"x\""))
        // Entries that normalize to empty are dropped when read back.
        assertEquals(listOf("a"), SmsKeywords.fromJson(SmsKeywords.toJson(listOf("a", " ", "\u200C"))))
    }
}
