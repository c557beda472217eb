/*
 * Starts MainActivity under Robolectric to check its startup. With a saved address, the page loads
 * it and no dialog opens. With none, a blank answer saves nothing and brings up a new dialog, and
 * a real answer is saved and loaded.
 */
package app.myinventory

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The same preferences file that MainActivity.prefs opens.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("app.myinventory", Context.MODE_PRIVATE)

    /**
     * The activity's content view is the WebView itself, so it is the content root's first child.
     */
    private fun page(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * Types into the latest dialog, presses Save, then idles the main looper so any follow-up
     * dialog or load has run.
     */
    private fun answer(text: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun startsOnTheSavedServer() {
        // commit() writes synchronously, so the activity sees the address when it starts.
        prefs.edit().putString("base_url", "https://shop.example/").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://shop.example/", shadowOf(page(activity)).lastLoadedUrl)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun asksForTheServerUntilOneIsGiven() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The answer is all spaces, so it trims to empty.
        val first = answer("  ")
        assertNull(prefs.getString("base_url", null))
        // A different dialog object shows that a new prompt was opened.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        answer("https://shop.example/")
        assertEquals("https://shop.example/", prefs.getString("base_url", null))
        assertEquals("https://shop.example/", shadowOf(page(activity)).lastLoadedUrl)
    }
}
