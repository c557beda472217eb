package app.myinventory

import java.util.Locale
import org.json.JSONArray

/** Logic for the My Inventory SMS section: the keyword list,
 *  normalization/matching, amount parsing, note-line text cleaning, the
 *  one-time v5 single-phrase migration, and a small JSON codec for the
 *  stored list. */
object SmsKeywords {

    /** The single default keyword; seeded when no usable v5 phrase exists. */
    const val DEFAULT = "برداشت"

    // ---- Normalization / matching -----------------------------------------

    /** Fold for matching: ك→ک, ي/ى→ی, strip ZWNJ/ZWJ/BOM/bidi marks,
     *  collapse whitespace runs (incl. NBSP), trim, and lowercase so
     *  ASCII/Latin keywords match regardless of message case. */
    fun normalize(text: String): String {
        val folded = buildString(text.length) {
            for (c in text) when (c) {
                'ك' -> append('ک')
                'ي', 'ى' -> append('ی')
                '\u200C', '\u200D', '\u200E', '\u200F', '\uFEFF' -> {} // ZWNJ, ZWJ, LRM, RLM, BOM: dropped
                else -> append(c)
            }
        }
        // Whitespace is collapsed after removing the marks, so a gap left by a dropped mark does
        // not leave a double space.
        return WHITESPACE.replace(folded, " ")
            .trim()
            .lowercase(Locale.ROOT)
    }

    /**
     * Covers NBSP and the Unicode space block up to ZWSP, which \s alone does not match.
     */
    private val WHITESPACE = Regex("[\\s\\u00A0\\u2000-\\u200B\\u202F\\u205F\\u3000]+")

    // ---- Keyword list mutation ----------

    /** Result of [add]; [Added] carries the new list. */
    sealed class AddResult {
        data class Added(val list: List<String>) : AddResult()
        object Duplicate : AddResult()
        object Empty : AddResult()
    }

    fun clean(text: String): String = WHITESPACE.replace(text, " ").trim()

    /** Clean the text, reject empty, reject if the normalized text already
     *  exists; otherwise append the cleaned text. */
    fun add(list: List<String>, raw: String): AddResult {
        val key = clean(raw)
        // Normalizing can empty text that cleaning kept, e.g. only ZWNJ characters, so the check
        // uses the normalized form.
        if (normalize(key).isEmpty()) return AddResult.Empty
        val keyNorm = normalize(key)
        if (list.any { normalize(it) == keyNorm }) return AddResult.Duplicate
        // The cleaned text, not the normalized one, is stored, so the user's spelling and case are
        // kept.
        return AddResult.Added(list + key)
    }

    sealed class RemoveResult {
        data class Removed(val list: List<String>) : RemoveResult()
        object LastOneBlocked : RemoveResult()
        object NotFound : RemoveResult()
    }

    /** Identity = exact string, falling back to the normalized text.
     *  Removing the last remaining keyword is blocked. */
    fun remove(list: List<String>, word: String): RemoveResult {
        // An exact match is preferred so that the precise stored entry is removed when several
        // normalize alike.
        val idx = list.indexOf(word).takeIf { it >= 0 }
            ?: list.indexOfFirst { normalize(it) == normalize(word) }
        if (idx < 0) return RemoveResult.NotFound
        // NotFound is checked first, so a missing word reports NotFound even on a one-item list.
        if (list.size <= 1) return RemoveResult.LastOneBlocked
        return RemoveResult.Removed(list.toMutableList().also { it.removeAt(idx) })
    }

    fun matchesAny(body: String, keywords: List<String>): Boolean {
        val n = normalize(body)
        // Empty normalized keywords are skipped because contains("") would match every body.
        return keywords.map(::normalize).filter { it.isNotEmpty() }.any(n::contains)
    }

    /** Returns the parsed amount when the body matches a keyword and has an
     *  unambiguous amount, else null. */
    fun spendAmount(body: String, keywords: List<String>): String? =
        if (matchesAny(body, keywords)) parseAmount(body) else null

    // ---- Leading amount -------------------

    /** Parses only unambiguous formats, never guesses an amount: a number
     *  shortly after an amount keyword, or a number followed by a currency
     *  word. */
    fun parseAmount(body: String): String? {
        val s = toLatinDigits(body)
        val patterns = listOf(
            Regex("(?:مبلغ|برداشت|withdraw)[^\\d]{0,20}(\\d[\\d,٬]*)", RegexOption.IGNORE_CASE),
            Regex("(\\d[\\d,٬]{3,})\\s*(?:ریال|تومان|Rial|Toman)", RegexOption.IGNORE_CASE)
        )
        // The keyword pattern wins over the currency pattern when both match.
        val raw = patterns.firstNotNullOfOrNull { it.find(s)?.groupValues?.get(1) } ?: return null
        // Both ASCII commas and Arabic thousands separators are stripped. A value beyond Long
        // range fails to parse and gives null.
        val value = raw.replace(",", "").replace("٬", "").toLongOrNull() ?: return null
        if (value <= 0) return null
        // Rial-only text -> Toman: divide once.
        val low = body.lowercase(Locale.ROOT)
        // Currency is checked on the original body, not on the digit-converted copy, which differs
        // only in digits.
        val isRialText = "ریال" in low || "rial" in low
        val isTomanText = "تومان" in low || "toman" in low
        // Rial-only text is divided by 10 once, e.g. "1,250,000 ریال" gives "125000". Text naming
        // both units is left as is.
        val normalized = if (isRialText && !isTomanText) value / 10 else value
        // Values 1 to 9 in rial text divide to 0 and yield null rather than "0".
        return normalized.takeIf { it > 0 }?.toString()
    }

    private fun toLatinDigits(s: String): String = s.map { c ->
        when (c.code) {
            in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
            in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
            else -> c
        }
    }.joinToString("")

    // ---- Note-line cleaning -----------------------------------------------

    /** Fail-closed masking: the body is kept except that balance mentions
     *  are dropped and digit runs that may be card or account numbers
     *  (masked runs, runs of five or more digits, or short runs after an
     *  account word) are replaced with "****". The result is capped at 100
     *  characters. */
    fun cleanNote(body: String): String {
        var s = body.replace('\n', ' ').replace('\r', ' ')
        // Drop balance mentions first.
        s = BALANCE.replace(s, " ")
        s = RUN.replace(s) { run ->
            val trimmed = run.value.trimEnd()
            // RUN may end in whitespace, so any trailing spaces are split off and re-appended to
            // keep the gap before the next word.
            val tail = run.value.substring(trimmed.length)
            val digits = trimmed.count { it.isDigit() }
            // A plain number followed by a currency word is an amount and is
            // kept; short numbers are kept unless they follow an account word.
            val after = s.substring(run.range.last + 1)
            val before = s.substring(0, run.range.first)
            // Masked or hyphenated runs are never treated as amounts, even when a currency word
            // follows.
            val replacement = when {
                CURRENCY_AFTER.containsMatchIn(after) &&
                    '*' !in trimmed && '-' !in trimmed -> trimmed // trailing amount
                // Numbers of 3 or 4 digits right after an account word (within 12 non-digit
                // characters) are masked; runs under 3 digits are always kept.
                digits < 5 && '*' !in trimmed &&
                    (digits < 3 || !ACCOUNT_CONTEXT.containsMatchIn(before)) -> trimmed // short number
                else -> "****"
            }
            replacement + tail
        }
        // "****-****" / "**** ****": adjacent masks collapse to one.
        s = Regex("""\*{4}(?:[\s\-.]*\*{4})+""").replace(s, "****")
        // Drop commas left dangling before another comma or at the end.
        s = Regex("""\s*[،,]\s*(?=[،,]|$)""").replace(s, "")
        s = WHITESPACE.replace(s, " ").trim()
        // The 100-character cap is applied after masking, so it never leaves a partly unmasked
        // number.
        return s.take(100)
    }

    private val BALANCE = Regex(
        "(?:مانده|موجودی)[^0-9۰-۹٠-٩]{0,20}" +
            "[0-9۰-۹٠-٩][0-9۰-۹٠-٩,٬.]*" +
            "(?:\\s*(?:ریال|تومان|rial|toman))?",
        RegexOption.IGNORE_CASE)
    private val RUN = Regex("[0-9۰-۹٠-٩*][0-9۰-۹٠-٩*\\-\\s.]*[0-9۰-۹٠-٩*]|[0-9۰-۹٠-٩*]")
    private val CURRENCY_AFTER = Regex(
        "^\\s*(?:ریال|تومان|rial|toman)", RegexOption.IGNORE_CASE)
    private val ACCOUNT_CONTEXT = Regex(
        "(?:کارت|حساب|card|acc(?:ount)?|شبا|iban)[^0-9۰-۹٠-٩*]{0,12}$",
        RegexOption.IGNORE_CASE)

    // ---- Migration ----------------------------

    data class Migration(val keywords: List<String>, val showUpgradeNote: Boolean)

    /** One-time migration. Returns null when a readable non-empty list is
     *  already stored. Without a stored v5 phrase the single default is
     *  seeded; a v5 phrase becomes a one-element list; a blank v5 phrase
     *  re-seeds the default and sets the upgrade note. */
    fun migrate(existingJson: String?, v5PhraseStored: Boolean, v5Phrase: String?): Migration? {
        // A stored list that parses to empty, corrupt or blank, is migrated again rather than
        // kept.
        if (existingJson != null && fromJson(existingJson).isNotEmpty()) {
            return null
        }
        if (!v5PhraseStored) {
            return Migration(listOf(DEFAULT), showUpgradeNote = false)
        }
        val phrase = clean(v5Phrase.orEmpty())
        // A stored but blank v5 phrase seeds the default and sets the upgrade note.
        return if (normalize(phrase).isEmpty()) {
            Migration(listOf(DEFAULT), showUpgradeNote = true)
        } else {
            Migration(listOf(phrase), showUpgradeNote = false)
        }
    }

    // ---- JSON codec for the prefs string ----------------------------------

    fun toJson(list: List<String>): String = JSONArray(list).toString()

    /** Defensive: a null, blank or corrupt stored list degrades to EMPTY,
     *  never a crash. Blank entries are dropped. */
    fun fromJson(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            // A non-array or malformed string throws and is caught below, yielding an empty list.
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
                .filter { normalize(it).isNotEmpty() }
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
