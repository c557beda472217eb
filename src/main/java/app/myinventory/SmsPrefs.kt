package app.myinventory

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Non-sensitive preferences backing SMS auto-import.
 *
 * Source-consistency: there is no independent "is this active" boolean. The
 * effective state is the conjunction [isEnabledPref] && [permissionGranted];
 * this module only stores the user's enable intent.
 *
 * Keywords: the owner may define N phrases; a body is imported when it contains
 * ANY of them. Storage is a JSON string array under [KEY_KEYWORDS]. The retired
 * single-phrase pref "sms_phrase" is migrated on read (see [SmsKeywords.migrate]).
 */
object SmsPrefs {
    const val KEY_ENABLED = "sms_enabled"
    const val KEY_KEYWORDS = "sms_keywords"
    const val KEY_ASKED = "sms_permission_asked"
    /** One-shot "what's new" note shown to existing opted-in users on the next app open. */
    const val KEY_UPGRADE_NOTE = "sms_upgrade_note_pending"

    /**
     * Every key in this object shares this one private preferences file.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("app.myinventory", Context.MODE_PRIVATE)

    fun permissionGranted(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.RECEIVE_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Runs the old-phrase -> keyword-list migration (synchronized: both the read
     * and enable paths reach here, possibly concurrently), then seeds
     * [KEY_ENABLED] from the current grant state if it was never set.
     */
    @Synchronized
    fun ensureMigrated(c: Context) {
        val p = prefs(c)
        // Migration runs before any read of the keyword list, so the old single phrase is visible
        // through the list key.
        val migration = SmsKeywords.migrate(
            p.getString(KEY_KEYWORDS, null),
            p.contains("sms_phrase"),
            p.getString("sms_phrase", null),
        )
        val e = p.edit()
        // A null migration result means nothing to rewrite; the enable seeding below still runs.
        if (migration != null) {
            e.putString(KEY_KEYWORDS, SmsKeywords.toJson(migration.keywords))
            if (migration.showUpgradeNote) e.putBoolean(KEY_UPGRADE_NOTE, true)
        }
        // Seeded only when the key is absent, so a later user choice is never overwritten. A first
        // run with the permission already granted starts enabled.
        if (!p.contains(KEY_ENABLED)) e.putBoolean(KEY_ENABLED, permissionGranted(c))
        e.apply()
    }

    fun keywords(c: Context): List<String> {
        ensureMigrated(c)
        val stored = SmsKeywords.fromJson(prefs(c).getString(KEY_KEYWORDS, null))
        // An empty or unparsable stored list falls back to one fixed default keyword. Callers
        // therefore never get an empty list.
        return stored.ifEmpty { listOf(SmsKeywords.DEFAULT) }
    }

    /** Persists [list] as given (save-time normalization is [SmsKeywords.normalize]). */
    fun saveKeywords(c: Context, list: List<String>) {
        // An empty list is rejected here because reading it back would silently turn into the
        // default keyword.
        require(list.isNotEmpty()) { "at least one keyword is required" }
        prefs(c).edit().putString(KEY_KEYWORDS, SmsKeywords.toJson(list)).apply()
    }

    /** Raw user intent, before cross-checking the actual grant. */
    fun isEnabledPref(c: Context): Boolean {
        ensureMigrated(c)
        return prefs(c).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /** The single source of truth: enabled by the user and permission granted. */
    fun isActive(c: Context): Boolean = isEnabledPref(c) && permissionGranted(c)

    /** Whether to show the one-shot keywords upgrade note (after migrations). */
    fun upgradeNotePending(c: Context): Boolean {
        ensureMigrated(c)
        return prefs(c).getBoolean(KEY_UPGRADE_NOTE, false)
    }

    fun dismissUpgradeNote(c: Context) =
        prefs(c).edit().putBoolean(KEY_UPGRADE_NOTE, false).apply()

    /** True once we've asked this install at least once (⇒ "go to settings" instead). */
    fun askedBefore(c: Context): Boolean = prefs(c).getBoolean(KEY_ASKED, false)

    fun markAsked(c: Context) {
        prefs(c).edit().putBoolean(KEY_ASKED, true).apply()
    }
}
