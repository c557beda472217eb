/*
 * Unit tests pin down UpdateCheck's pure helpers: manifest parsing, resolving the download link
 * against the manifest URL, which pages count as eligible, and the snooze rule for notifications.
 * Each test compares literal inputs with expected values and shares no state.
 */
package app.myinventory

import app.myinventory.UpdateCheck.SNOOZE_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckTest {
    /**
     * A 64-character uppercase hex string, which parse is expected to store lowercased.
     */
    private val sha = "AB".repeat(32)

    @Test
    fun parseRejectsBadShapes() {
        val info = UpdateCheck.parse(
            """{"versionCode":8,"versionName":"8.0","url":"a.apk","sha256":"$sha","size_bytes":0,
               "cert_sha256":"xyz","notes":["a"," ","b","c","d","e"],"min_required":3}"""
        )!!
        // Expected normalisation: size_bytes 0 and the malformed cert_sha256 become null, the
        // blank note is dropped and notes stop after four.
        assertEquals(UpdateCheck.Info(8, "8.0", "a.apk", sha.lowercase(), null, null, listOf("a", "b", "c", "d"), 3), info)
        // Each rejected input covers one shape: null, non-JSON, an array, a string versionCode, a
        // zero versionCode, a missing versionName and notes that are not an array.
        for (bad in listOf(null, "nope", "[]", """{"versionCode":"8","versionName":"8","url":"a"}""",
                """{"versionCode":0,"versionName":"8","url":"a"}""", """{"versionCode":8,"url":"a"}""",
                """{"versionCode":8,"versionName":"8","url":"a","notes":"x"}""")) {
            // The bad input doubles as the assertion message, so a failure names its case.
            assertNull(bad, UpdateCheck.parse(bad))
        }
    }

    @Test
    fun resolveDownloadUrlAdmitsOnlyTheSameSchemeHostAndPort() {
        val base = "https://up.example/app/update.json"
        assertEquals("https://up.example/app/a.apk", UpdateCheck.resolveDownloadUrl(base, "a.apk"))
        // The host compare ignores case, and an explicit 443 counts as the https default.
        assertEquals("https://UP.example:443/a.apk", UpdateCheck.resolveDownloadUrl(base, "https://UP.example:443/a.apk"))
        assertNull(UpdateCheck.resolveDownloadUrl(base, "https://other.example/a.apk"))
        assertNull(UpdateCheck.resolveDownloadUrl(base, "https://up.example:8443/a.apk"))
        // Even with the host allowed, an http link under an https manifest is refused.
        assertNull(UpdateCheck.resolveDownloadUrl(base, "http://up.example/a.apk", "up.example"))
        assertNull(UpdateCheck.resolveDownloadUrl("http://127.0.0.1:8080/u.json", "a.apk"))
        assertEquals("http://127.0.0.1:8080/a.apk",
            UpdateCheck.resolveDownloadUrl("http://127.0.0.1:8080/u.json", "a.apk", "127.0.0.1"))
        assertNull(UpdateCheck.resolveDownloadUrl("ftp://up.example/u.json", "a.apk"))
    }

    @Test
    fun eligiblePagesAreHttpsPagesOfTheSavedHostBeyondRootAndAuth() {
        val saved = "https://shop.example/"
        // The host compare ignores case and the port is not compared.
        assertTrue(UpdateCheck.isEligiblePage("https://SHOP.example:8443/items", saved))
        assertFalse(UpdateCheck.isEligiblePage("https://shop.example/", saved))
        assertFalse(UpdateCheck.isEligiblePage("https://shop.example/login/", saved))
        assertFalse(UpdateCheck.isEligiblePage("http://shop.example/items", saved))
        assertFalse(UpdateCheck.isEligiblePage("https://other.example/items", saved))
        assertFalse(UpdateCheck.isEligiblePage("https://shop.example/items", null))
    }

    @Test
    fun shouldNotifyThrottlesOnlyTheDismissedVersion() {
        // Ten snooze periods, so now minus SNOOZE_MS stays positive.
        val now = 10 * SNOOZE_MS
        assertFalse(UpdateCheck.shouldNotify(7, 7, 0, 0, now))
        assertTrue(UpdateCheck.shouldNotify(9, 7, 8, now, now))
        // One millisecond short of a full period stays silent, while exactly SNOOZE_MS or a
        // dismissal time after now notifies again.
        assertFalse(UpdateCheck.shouldNotify(8, 7, 8, now - SNOOZE_MS + 1, now))
        assertTrue(UpdateCheck.shouldNotify(8, 7, 8, now - SNOOZE_MS, now))
        assertTrue(UpdateCheck.shouldNotify(8, 7, 8, now + 1, now))
    }
}
