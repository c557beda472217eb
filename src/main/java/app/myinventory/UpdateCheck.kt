package app.myinventory

import java.net.URI
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure logic for the self-hosted updater: parsing, URL validation, Persian
 * formatting, and the notify gate. No android framework here.
 */
object UpdateCheck {

    /** The published update manifest. */
    data class Info(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String?,
        val sizeBytes: Long?,
        val certSha256: String?,
        val notes: List<String>,
        /** Lowest versionCode still allowed to install; 0 = unset. */
        val minRequired: Long = 0,
    )

    /** A "later" choice suppresses re-asks for this long (24h). */
    const val SNOOZE_MS = 24L * 60 * 60 * 1000
    /** Cap on release-notes bullets kept from the manifest. */
    const val MAX_NOTES = 4

    private fun Any?.asLong(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> null
    }

    private fun Any?.hex64(): String? =
        (this as? String)?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }

    /**
     * Parse the update manifest. Returns null on ANY shape problem — the caller
     * treats a malformed manifest exactly like "no update", never a crash.
     */
    fun parse(body: String?): Info? = try {
        if (body == null) null else {
            val o = JSONObject(body)
            // The value must be a JSON integer. A string "12" or a fraction gives null and the
            // whole manifest is rejected.
            val code = o.opt("versionCode").asLong() ?: return null
            if (code <= 0) return null
            val name = o.opt("versionName") as? String ?: return null
            val url = o.opt("url") as? String ?: return null
            val notesArr = o.opt("notes")
            val notes = when {
                notesArr == null || notesArr == JSONObject.NULL -> emptyList()
                notesArr is JSONArray -> (0 until notesArr.length())
                    .mapNotNull { (notesArr.opt(it) as? String)?.trim()?.ifEmpty { null } }
                else -> return null // wrong type → malformed, fail closed
            }.take(MAX_NOTES)
            Info(
                versionCode = code,
                versionName = name,
                url = url,
                sha256 = o.opt("sha256").hex64(),
                sizeBytes = o.opt("size_bytes").asLong()?.takeIf { it > 0 },
                certSha256 = o.opt("cert_sha256").hex64(),
                notes = notes,
                minRequired = o.opt("min_required").asLong() ?: 0,
            )
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Resolve the manifest's (possibly relative) `url` against [checkBase], and
     * admit it ONLY as the same scheme+host+port as [checkBase]:
     *
     *  - https (or cleartext only when [httpAllowedHost] == the check host);
     *  - same host as the update domain;
     *  - same effective port (80/443 default).
     *
     * Fail-closed: returns null on anything else.
     */
    fun resolveDownloadUrl(checkBase: String, url: String, httpAllowedHost: String? = null): String? {
        return try {
            val base = URI(checkBase.trim())
            // The base must also pass the scheme check. Otherwise http would be admitted for a
            // host that was never explicitly allowed.
            require(isAllowedScheme(base, httpAllowedHost))
            val r = URI(url.trim())
            val resolved: URI = base.resolve(r)
            require(isAllowedScheme(resolved, httpAllowedHost))
            // Hosts are compared after resolution, so an absolute manifest URL pointing at another
            // host is rejected. A host-less URI is rejected too.
            require(!resolved.host.isNullOrEmpty() && resolved.host.equals(base.host, ignoreCase = true))
            // Ports are normalized first: an explicit 443 on https matches a base with no port,
            // because both count as 443.
            require(effectivePort(resolved) == effectivePort(base))
            // This rejects an https base with an http download on the same host and port, even
            // when cleartext is allowed for that host.
            require(resolved.scheme.equals(base.scheme, ignoreCase = true))
            resolved.toString()
        } catch (e: Throwable) {
            null
        }
    }

    private fun isAllowedScheme(u: URI, httpAllowedHost: String?): Boolean {
        val scheme = u.scheme?.lowercase() ?: return false
        val host = u.host
        if (host.isNullOrEmpty()) return false
        return when (scheme) {
            "https" -> true
            // Cleartext is host-scoped: only admitted for the explicitly passed host.
            "http" -> !httpAllowedHost.isNullOrEmpty() && u.host.equals(httpAllowedHost, ignoreCase = true)
            else -> false
        }
    }

    private fun effectivePort(u: URI): Int = when {
        u.port != -1 -> u.port
        u.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

    /**
     * Whether [pageUrl] is eligible to trigger an update probe: an https page on
     * the saved host (exact, case-insensitive) whose path is not the root or an
     * auth page.
     */
    fun isEligiblePage(pageUrl: String?, savedBase: String?): Boolean = try {
        if (pageUrl == null || savedBase == null) false else {
            val page = URI(pageUrl)
            val base = URI(savedBase)
            // Only the host is compared with the saved base. The page's port and the base's scheme
            // are not checked.
            if (!page.scheme.equals("https", ignoreCase = true)) false
            else if (!page.host.equals(base.host, ignoreCase = true)) false
            else {
                // Trailing slashes are stripped, so "/login/" matches "/login" and the root path
                // "/" becomes "".
                val path = (page.path ?: "").trimEnd('/')
                path !in setOf("", "/auth", "/login", "/register", "/logout")
            }
        }
    } catch (e: Throwable) {
        false
    }

    // ---- Persian messages (digits converted to Persian digits) --------------------

    /** ASCII digits/dot → Persian digits U+06F0..U+06F9 and the Arabic decimal separator. */
    fun fa(text: String): String = buildString {
        for (ch in text) {
            append(
                when {
                    // '0' is 48 and 48 + 1728 = 1776 = U+06F0, so each ASCII digit maps to the
                    // matching Persian digit.
                    ch in '0'..'9' -> ch + 1728 // '0'..'9' → U+06F0..U+06F9
                    ch == '.' -> '٫' // U+066B Arabic decimal separator
                    else -> ch
                },
            )
        }
    }

    /** "حدود ۵ مگابایت", or null for a missing or non-positive size. */
    fun sizeAbout(sizeBytes: Long?): String? {
        if (sizeBytes == null || sizeBytes <= 0) return null
        // The result is rounded to whole megabytes with a floor of 1. For example, 300 KB gives
        // 0.29, which rounds to 0 and is shown as 1.
        val mb = (sizeBytes.toDouble() / 1048576.0).let { maxOf(1L, Math.round(it)) }
        return "حدود ${fa(mb.toString())} مگابایت"
    }

    /** Integer percent 0..100 from a byte count — for the UI progress bar. */
    fun percentValue(done: Long, total: Long): Int =
        if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0

    /** Progress percent string — `۰٪` when the total is unknown. */
    fun percent(done: Long, total: Long): String = fa(percentValue(done, total).toString()) + "٪"

    /** Bytes → "۱٫۵ از ۱۲٫۳ مگابایت" (1 decimal, fa digits). */
    fun progressMb(done: Long, total: Long): String {
        // Locale.ROOT forces an ASCII '.' decimal, which fa() then maps to the Arabic separator.
        fun mb(b: Long) = fa(String.format(Locale.ROOT, "%.1f", b / 1048576.0))
        val done = mb(done)
        return if (total > 0) "$done از ${mb(total)} مگابایت" else "$done مگابایت"
    }

    // ---- The notify gate ------------------------------------------------------

    /**
     * Whether to show the modal. A remote version strictly greater than the
     * dismissed one always shows; re-asking for an already dismissed version is
     * throttled by [SNOOZE_MS] after the dismissal time (a dismissal time in the
     * future does not throttle).
     */
    fun shouldNotify(
        remoteCode: Long,
        installedCode: Long,
        dismissedCode: Long,
        dismissedAtMs: Long,
        nowMs: Long,
    ): Boolean {
        // A remote version equal to the installed one never notifies, whatever the dismissal
        // state.
        if (remoteCode <= installedCode) return false // not newer
        if (remoteCode > dismissedCode) return true // a version never dismissed
        // A negative difference means the clock moved back or the dismissal time is in the future.
        // That case is not throttled, so a bad timestamp cannot suppress the prompt indefinitely.
        return nowMs - dismissedAtMs >= SNOOZE_MS || nowMs - dismissedAtMs < 0
    }
}
