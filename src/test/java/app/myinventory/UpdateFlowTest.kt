/*
 * Robolectric tests drive the update sheet end to end: a local HttpServer serves a test APK,
 * MainActivity receives a manifest through offerUpdate, and assertions read the dialog's views and
 * the intents it starts. Each test gets a started server and a fresh activity. The main looper
 * only runs when idled, so the helpers idle it before reading views.
 */
package app.myinventory

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File("src/test/resources/update-8.apk")
    /**
     * Port 0 picks a free port, read back through server.address.port; only /app.apk is served,
     * with an exact content length.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { ex ->
            val bytes = apk.readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        server.start()
        // commit writes synchronously, so the saved host is stored before the activity below is
        // created.
        app.getSharedPreferences("app.myinventory", Context.MODE_PRIVATE).edit()
            .putString("base_url", "https://shop.example/").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop(0)

    private fun offer(code: Int = 8, sha: String = ApkVerifierTest.sha256(apk)): Dialog? {
        // Reset so getLatestDialog can only return a dialog made by this call.
        ShadowDialog.reset()
        activity.offerUpdate(
            """{"versionCode":$code,"versionName":"$code.0","url":"app.apk","sha256":"$sha",
               "size_bytes":${apk.length()},"notes":["فهرست تازه"]}""",
            "http://127.0.0.1:${server.address.port}/update.json", "127.0.0.1"
        )
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no sheet is showing, which is how a suppressed offer is observed.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    private fun Dialog.title() = findViewById<TextView>(R.id.sheet_title).text.toString()

    /** Taps the primary button and lets the download run until the sheet leaves DOWNLOADING. */
    private fun Dialog.download(): String {
        findViewById<Button>(R.id.sheet_primary).performClick()
        val downloading = app.getString(R.string.update_downloading_title, UpdateCheck.fa("8"))
        // Up to 200 polls 50 ms apart, about ten seconds, then whatever title shows is returned.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (title() != downloading) break
            Thread.sleep(50)
        }
        return title()
    }

    @Test
    fun offersTheManifestsVersionAndNotes() {
        val sheet = offer()!!
        assertEquals(app.getString(R.string.update_available_title), sheet.title())
        assertTrue(sheet.findViewById<TextView>(R.id.sheet_meta).text.contains(UpdateCheck.fa("8")))
        val row = sheet.findViewById<LinearLayout>(R.id.sheet_notes).getChildAt(0) as LinearLayout
        assertEquals("فهرست تازه", (row.getChildAt(1) as TextView).text)
    }

    @Test
    fun downloadsVerifiesAndInstalls() {
        val sheet = offer()!!
        assertEquals(app.getString(R.string.update_ready_title), sheet.download())
        val primary = sheet.findViewById<Button>(R.id.sheet_primary)

        // Unknown-source installs are not yet permitted, so the first tap opens the settings
        // screen for this package.
        primary.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:app.myinventory", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        primary.performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the granted URI back proves the handed-over file matches the served bytes.
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun aFileWithAnotherHashFails() {
        // A hash that does not match the served file ends on the failed title.
        assertEquals(app.getString(R.string.update_failed_title), offer(sha = "0".repeat(64))!!.download())
    }

    @Test
    fun dismissalSnoozesThatVersionOnly() {
        // Dismissing version 8 suppresses it on the next offer, while version 9 still shows.
        offer()!!.findViewById<Button>(R.id.sheet_secondary).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(offer())
        assertNotNull(offer(code = 9))
    }

    @Test
    fun aSheetSwipedAwayReopensInPlace() {
        val handle = offer()!!.findViewById<View>(R.id.sheet_drag)
        // A down, a 400-pixel drag and an up on the handle swipe the sheet away.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The next sheet's container must be back at translationY 0, not left at the swiped
        // offset.
        assertEquals(0f, (offer(code = 9)!!.findViewById<View>(R.id.sheet_drag).parent as View).translationY)
    }
}
