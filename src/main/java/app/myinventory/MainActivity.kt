package app.myinventory

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The start: the page (a WebView on the saved server) and the parts that work around it. */
class MainActivity : Activity() {

    private lateinit var page: WebView

    // Update flow: one probe per activity; the offered manifest, its admitted APK URL and the sheet.
    private var probed = false
    private var sheet: UpdateSheet? = null
    private var offered: UpdateCheck.Info? = null
    private var downloadUrl = ""
    private var downloader: UpdateDownloader? = null
    private var readyApk: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = WebView(this)
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (UpdateCheck.isEligiblePage(url, savedBase())) onEligiblePage()
            }
        }
        setContentView(page)
        val base = savedBase()
        if (base == null) askBaseUrl() else page.loadUrl(base)
    }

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
                if (url.isEmpty()) askBaseUrl()
                else {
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
    }

    private fun onEligiblePage() {
        probeUpdate()
    }

    private fun probeUpdate() {
        if (probed || sheet?.isShowing == true) return
        probed = true
        val base = BuildConfig.UPDATE_BASE_URL
        if (base.isEmpty()) return
        thread(isDaemon = true, name = "update-probe") {
            val text = try {
                (URL(base).openConnection() as HttpURLConnection).run {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    instanceFollowRedirects = false
                    try {
                        if (responseCode == HttpURLConnection.HTTP_OK) inputStream.bufferedReader().readText() else null
                    } finally {
                        disconnect()
                    }
                }
            } catch (_: Exception) {
                null
            }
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
        val info = UpdateCheck.parse(manifest) ?: return
        val url = UpdateCheck.resolveDownloadUrl(base, info.url, httpHost) ?: return
        runOnUiThread {
            val p = prefs()
            if (sheet?.isShowing == true || !UpdateCheck.shouldNotify(
                    info.versionCode, BuildConfig.VERSION_CODE.toLong(),
                    p.getLong(KEY_DISMISSED_CODE, 0), p.getLong(KEY_DISMISSED_AT, 0), System.currentTimeMillis()
                )
            ) return@runOnUiThread
            offered = info
            downloadUrl = url
            val s = sheet ?: UpdateSheet(this, ::onUpdatePrimary, ::onUpdateDismissed).also { sheet = it }
            renderSheet(UpdateSheet.Mode.AVAILABLE)
            s.show()
        }
    }

    private fun renderSheet(mode: UpdateSheet.Mode) {
        val info = offered ?: return
        sheet?.render(mode, info, BuildConfig.VERSION_CODE.toLong(), needsInstallPermission())
    }

    private fun needsInstallPermission() =
        Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()

    private fun onUpdatePrimary() {
        val s = sheet ?: return
        val info = offered ?: return
        when (s.mode) {
            UpdateSheet.Mode.AVAILABLE, UpdateSheet.Mode.FAILED -> {
                downloader = UpdateDownloader(this, info, downloadUrl, object : UpdateDownloader.Listener {
                    override fun onProgress(done: Long, total: Long) = s.setProgress(done, total)
                    override fun onReady(file: File) {
                        readyApk = file
                        renderSheet(UpdateSheet.Mode.READY)
                    }
                    override fun onFailed() = renderSheet(UpdateSheet.Mode.FAILED)
                }).also { it.start() }
                renderSheet(UpdateSheet.Mode.DOWNLOADING)
            }
            UpdateSheet.Mode.READY -> readyApk?.let(::install)
            else -> {}
        }
    }

    private fun install(apk: File) {
        startActivity(
            if (needsInstallPermission()) {
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            } else {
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
        val info = offered ?: return
        prefs().edit()
            .putLong(KEY_DISMISSED_CODE, info.versionCode)
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_DISMISSED_CODE = "update_dismissed_code"
        const val KEY_DISMISSED_AT = "update_dismissed_at"
    }
}
