package app.myinventory

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

/** The start: the page (a WebView on the saved server) and the parts that work around it. */
class MainActivity : Activity() {

    private lateinit var page: WebView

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

    private fun onEligiblePage() {
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
    }
}
