/*
 * Hosts a WebView showing the user's saved server and adds two native features around it: an
 * update offer and SMS spend import. onCreate loads the saved address or asks for one. Each
 * finished load that UpdateCheck accepts as eligible starts at most one update probe per activity
 * and hands queued SMS imports to the page as events. The probe fetches a manifest on a background
 * thread, and offerUpdate checks it and opens UpdateSheet. The sheet's primary button then steps
 * through the download, ready and install states kept in the fields below. The SMS dialog edits
 * the keywords and the import switch. The first time the switch is turned on without the
 * permission, it asks for it; after that, it opens the app's system settings page.
 */
package app.myinventory

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The start: the page (a WebView on the saved server) and the parts that work around it. */
class MainActivity : Activity() {

    /**
     * Created in onCreate before any other method here reads it.
     */
    private lateinit var page: WebView

    // Update flow: one probe per activity; the offered manifest, its admitted APK URL and the sheet.
    private var probed = false
    /**
     * Created on the first offer and reused after that, so later offers and onResume render into
     * the same sheet.
     */
    private var sheet: UpdateSheet? = null
    /**
     * Set together with downloadUrl only in offerUpdate. renderSheet, onUpdatePrimary and
     * onUpdateDismissed do nothing while it is null.
     */
    private var offered: UpdateCheck.Info? = null
    private var downloadUrl = ""
    /**
     * Cleared when the sheet is dismissed, after cancel() has stopped any transfer still running.
     */
    private var downloader: UpdateDownloader? = null
    /**
     * Set by the downloader's onReady callback; the READY button installs this file.
     */
    private var readyApk: File? = null

    /** The SMS settings dialog's switch while that dialog is open. */
    private var smsSwitch: Switch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = WebView(this)
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // savedBase is read on every finished load, so an address saved after onCreate
                // still counts.
                if (UpdateCheck.isEligiblePage(url, savedBase())) onEligiblePage()
            }
        }
        setContentView(page)
        val base = savedBase()
        // With no saved address, the page stays empty behind the non-cancelable dialog until an
        // address is given.
        if (base == null) askBaseUrl() else page.loadUrl(base)
        // The note is marked dismissed right after it is shown, so it appears on one start only
        // (SmsTest checks this).
        if (SmsPrefs.isEnabledPref(this) && SmsPrefs.upgradeNotePending(this)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.sms_upgrade_note, SmsKeywords.DEFAULT))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            SmsPrefs.dismissUpgradeNote(this)
        }
    }

    /**
     * Holds the server address and the update snooze keys. The tests open this same file by name.
     */
    private fun prefs() = getSharedPreferences("app.myinventory", Context.MODE_PRIVATE)

    private fun savedBase(): String? = prefs().getString(KEY_BASE_URL, null)

    /** Asks for the server address until a non-empty one is given, then saves and loads it. */
    private fun askBaseUrl() {
        val field = EditText(this).apply {
            setHint(R.string.base_url_hint)
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.base_url_title)
            .setView(field)
            .setCancelable(false)
            .setPositiveButton(R.string.save) { _, _ ->
                val url = field.text.toString().trim()
                // A blank or all-space answer opens a fresh dialog. The dialog cannot be
                // cancelled, so this loop is the only way past it.
                if (url.isEmpty()) askBaseUrl()
                else {
                    // apply() writes to disk later, but savedBase sees the new value at once,
                    // which onPageFinished relies on.
                    prefs().edit().putString(KEY_BASE_URL, url).apply()
                    page.loadUrl(url)
                }
            }
            .show()
    }

    /** Hides the page and its children from accessibility services while the update sheet is open. */
    fun setPageHiddenFromAccessibility(hidden: Boolean) {
        page.importantForAccessibility =
            if (hidden) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }

    override fun onResume() {
        super.onResume()
        // Back from the install-unknown-apps screen: the callout follows the permission.
        if (sheet?.mode == UpdateSheet.Mode.READY) renderSheet(UpdateSheet.Mode.READY)
        // Back from the app's settings page, where the SMS permission may have been granted.
        smsSwitch?.isChecked = SmsPrefs.isActive(this)
    }

    private fun onEligiblePage() {
        // The probe runs first. Its own guard keeps later page loads from probing again.
        probeUpdate()
        // take() empties the queue, so each import is sent to the page once. Each item's JSON text
        // goes in as an object literal; for example, detail: {"amount":"125000","note":…}.
        for (item in SmsReceiver.take(this)) {
            page.evaluateJavascript("window.dispatchEvent(new CustomEvent('sms-import', {detail: $item}))", null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SMS, Menu.NONE, R.string.sms_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_SMS) return super.onOptionsItemSelected(item)
        showSmsSettings()
        return true
    }

    private fun showSmsSettings() {
        val view = layoutInflater.inflate(R.layout.sms_settings, null)
        val rows = view.findViewById<LinearLayout>(R.id.sms_keywords)
        val input = view.findViewById<EditText>(R.id.sms_keyword_input)
        val switch = view.findViewById<Switch>(R.id.sms_switch)
        // The switch shows isActive, not the stored preference. SmsTest shows it unchecked while
        // the preference is on but the permission was refused.
        switch.isChecked = SmsPrefs.isActive(this)
        // A click listener, not a checked-change one, so refreshing the switch changes no setting.
        switch.setOnClickListener { onSmsSwitch(switch.isChecked) }
        // Kept only while the dialog is open, so that onResume and the permission result can
        // refresh the switch.
        smsSwitch = switch
        fillKeywords(rows)
        view.findViewById<Button>(R.id.sms_keyword_add).setOnClickListener {
            // add is given the stored list and the raw text. Trimming, normalizing and duplicate
            // checks all happen inside SmsKeywords.
            when (val r = SmsKeywords.add(SmsPrefs.keywords(this), input.text.toString())) {
                is SmsKeywords.AddResult.Added -> {
                    SmsPrefs.saveKeywords(this, r.list)
                    // The field is cleared and the rows rebuilt only when a keyword was actually
                    // saved.
                    input.text.clear()
                    fillKeywords(rows)
                }
                SmsKeywords.AddResult.Duplicate -> toast(R.string.sms_keyword_duplicate)
                SmsKeywords.AddResult.Empty -> toast(R.string.sms_keyword_empty)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.sms_settings)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { smsSwitch = null }
            .show()
    }

    /** A row per keyword, each with its remove button. */
    private fun fillKeywords(rows: LinearLayout) {
        // Rebuilt from the stored list each time, so the rows never drift from what is saved.
        rows.removeAllViews()
        for (word in SmsPrefs.keywords(this)) {
            val row = LinearLayout(this)
            row.addView(TextView(this).apply {
                text = word
                // Zero width with weight 1 lets the text take all the space the remove button
                // leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(Button(this).apply {
                setText(R.string.sms_keyword_remove)
                contentDescription = getString(R.string.sms_keyword_remove_cd, word)
                setOnClickListener {
                    // The stored list is read again at click time, not the list as it was when the
                    // row was built, so earlier removals are accounted for.
                    when (val r = SmsKeywords.remove(SmsPrefs.keywords(this@MainActivity), word)) {
                        is SmsKeywords.RemoveResult.Removed -> {
                            SmsPrefs.saveKeywords(this@MainActivity, r.list)
                            fillKeywords(rows)
                        }
                        // SmsKeywords refuses to remove the only keyword left, so the list never
                        // becomes empty.
                        SmsKeywords.RemoveResult.LastOneBlocked -> toast(R.string.sms_keyword_last)
                        // The word is no longer stored, so the rows are redrawn to match.
                        SmsKeywords.RemoveResult.NotFound -> fillKeywords(rows)
                    }
                }
            })
            rows.addView(row)
        }
    }

    private fun onSmsSwitch(on: Boolean) {
        // The choice is saved before the permission check, so turning the switch off always takes
        // effect.
        SmsPrefs.setEnabled(this, on)
        if (!on || SmsPrefs.permissionGranted(this)) return
        // The system shows its own prompt only until it is refused, so a second ask goes to settings.
        if (SmsPrefs.askedBefore(this)) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        } else {
            SmsPrefs.markAsked(this)
            // REQUEST_SMS lets onRequestPermissionsResult tell this answer apart from other
            // requests.
            requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), REQUEST_SMS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a refusal, the switch falls back to unchecked even though the preference stays on.
        if (requestCode == REQUEST_SMS) smsSwitch?.isChecked = SmsPrefs.isActive(this)
    }

    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun probeUpdate() {
        // probed belongs to this activity instance, so a recreated activity probes again.
        if (probed || sheet?.isShowing == true) return
        probed = true
        val base = BuildConfig.UPDATE_BASE_URL
        // An empty build-time URL turns update checks off.
        if (base.isEmpty()) return
        // A daemon thread, so a stalled probe does not keep the process alive.
        thread(isDaemon = true, name = "update-probe") {
            val text = try {
                (URL(base).openConnection() as HttpURLConnection).run {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    // Redirects are not followed, so a redirect gets a non-200 code and the text
                    // stays null.
                    instanceFollowRedirects = false
                    try {
                        // Any status other than 200 gives null. disconnect runs whether or not
                        // reading succeeds.
                        if (responseCode == HttpURLConnection.HTTP_OK) inputStream.bufferedReader().readText() else null
                    } finally {
                        disconnect()
                    }
                }
            } catch (_: Exception) {
                null
            }
            // Called on the probe thread. Parsing and URL checks happen here, and only the display
            // step moves to the UI thread.
            offerUpdate(text)
        }
    }

    /**
     * Checks a fetched update manifest against the URL it came from and offers it in the sheet.
     * A malformed manifest, a refused download URL or the notify gate ends it quietly.
     */
    fun offerUpdate(
        manifest: String?,
        base: String = BuildConfig.UPDATE_BASE_URL,
        httpHost: String? = BuildConfig.UPDATE_HTTP_HOST.ifEmpty { null },
    ) {
        // A null or unparsable manifest stops here before any UI work.
        val info = UpdateCheck.parse(manifest) ?: return
        // The manifest's APK URL is checked against the manifest URL and the optional plain-HTTP
        // host. A refused URL stops here.
        val url = UpdateCheck.resolveDownloadUrl(base, info.url, httpHost) ?: return
        runOnUiThread {
            val p = prefs()
            // Checked again on the UI thread because a sheet may have opened meanwhile.
            // shouldNotify gets the offered code, the installed code and the last snooze, which
            // default to 0 when no offer was ever dismissed.
            if (sheet?.isShowing == true || !UpdateCheck.shouldNotify(
                    info.versionCode, BuildConfig.VERSION_CODE.toLong(),
                    p.getLong(KEY_DISMISSED_CODE, 0), p.getLong(KEY_DISMISSED_AT, 0), System.currentTimeMillis()
                )
            ) return@runOnUiThread
            offered = info
            downloadUrl = url
            val s = sheet ?: UpdateSheet(this, ::onUpdatePrimary, ::onUpdateDismissed).also { sheet = it }
            // The sheet is rendered before it is shown, so it never appears without content.
            renderSheet(UpdateSheet.Mode.AVAILABLE)
            s.show()
        }
    }

    private fun renderSheet(mode: UpdateSheet.Mode) {
        val info = offered ?: return
        sheet?.render(mode, info, BuildConfig.VERSION_CODE.toLong(), needsInstallPermission())
    }

    /**
     * From API 26, installing needs a per-app permission; earlier versions need nothing extra
     * here.
     */
    private fun needsInstallPermission() =
        Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()

    private fun onUpdatePrimary() {
        val s = sheet ?: return
        val info = offered ?: return
        when (s.mode) {
            // FAILED takes the same path as AVAILABLE, so pressing the button after a failure
            // starts a fresh download.
            UpdateSheet.Mode.AVAILABLE, UpdateSheet.Mode.FAILED -> {
                downloader = UpdateDownloader(this, info, downloadUrl, object : UpdateDownloader.Listener {
                    override fun onProgress(done: Long, total: Long) = s.setProgress(done, total)
                    override fun onReady(file: File) {
                        readyApk = file
                        renderSheet(UpdateSheet.Mode.READY)
                    }
                    override fun onFailed() = renderSheet(UpdateSheet.Mode.FAILED)
                }).also { it.start() }
                // Set after start(), so the sheet shows DOWNLOADING until a callback moves it on.
                renderSheet(UpdateSheet.Mode.DOWNLOADING)
            }
            // Any other mode, such as DOWNLOADING, ignores the press.
            UpdateSheet.Mode.READY -> readyApk?.let(::install)
            else -> {}
        }
    }

    private fun install(apk: File) {
        startActivity(
            if (needsInstallPermission()) {
                // Without the permission, this opens the settings screen instead of installing. On
                // return, onResume re-renders READY, and the user presses the button again to
                // install.
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            } else {
                // The APK is shared through UpdateProvider's content URI, with a read grant for
                // the installer.
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.uriFor(this, apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }

    /** "Later", back, outside tap or swipe: stop a running download and snooze this version. */
    private fun onUpdateDismissed() {
        downloader?.cancel()
        downloader = null
        // A snooze is saved only when something was offered. It records that version and the
        // current time.
        val info = offered ?: return
        prefs().edit()
            .putLong(KEY_DISMISSED_CODE, info.versionCode)
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * MENU_SMS is public and REQUEST_SMS is 1 because SmsTest clicks that menu item and answers
     * request code 1 directly.
     */
    companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_DISMISSED_CODE = "update_dismissed_code"
        const val KEY_DISMISSED_AT = "update_dismissed_at"
        const val MENU_SMS = 1
        private const val REQUEST_SMS = 1
    }
}
