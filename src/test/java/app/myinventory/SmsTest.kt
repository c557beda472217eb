/*
 * Tests the SMS feature end to end under Robolectric, through MainActivity's menu dialog and
 * SmsReceiver. They cover keyword editing and its toasts, the permission request followed by
 * settings, and multi-part messages queued only while import is active with permission. They also
 * check that a page load hands the queue to the page and empties it, and that the upgrade note for
 * a blank old phrase shows once. The tests read and seed the same two preference files the app
 * uses.
 */
package app.myinventory

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity's settings file: server address and SMS settings.
     */
    private val prefs = app.getSharedPreferences("app.myinventory", Context.MODE_PRIVATE)
    /**
     * SmsReceiver's queue file.
     */
    private val imports = app.getSharedPreferences("sms_imports", Context.MODE_PRIVATE)

    /**
     * A saved address keeps the address dialog from opening, so later dialogs are the ones under
     * test.
     */
    private fun open(): MainActivity {
        prefs.edit().putString("base_url", "https://shop.example/").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun settings(activity: MainActivity): AlertDialog {
        // After the menu click, the latest dialog is the SMS settings one.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SMS)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Runs the tasks posted to the main looper, which includes broadcast delivery.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An SMS-DELIVER PDU from "7000" with a UCS-2 body. */
    private fun pdu(text: String): ByteArray {
        // The body is UTF-16BE, and the length byte before it is that body's byte count.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 4, 4, 0x81.toByte(), 0x07, 0x00, 0, 8) + ByteArray(7) { 0x11 } +
            byteArrayOf(ud.size.toByte()) + ud
    }

    /**
     * Each part becomes one PDU in a single intent, as the parts of one long message arrive.
     */
    private fun receive(vararg parts: String) {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", parts.map { pdu(it) }.toTypedArray<Any>())
                .putExtra("format", "3gpp")
        )
        idle()
    }

    @Test
    fun settingsDialogEditsTheKeywordList() {
        val dialog = settings(open())
        val input = dialog.findViewById<EditText>(R.id.sms_keyword_input)
        val add = dialog.findViewById<Button>(R.id.sms_keyword_add)
        val rows = dialog.findViewById<LinearLayout>(R.id.sms_keywords)
        // In each row the text is child 0 and the remove button is child 1.
        fun remove(row: Int) = ((rows.getChildAt(row) as ViewGroup).getChildAt(1) as Button).performClick()

        input.setText(" خرید ")
        add.performClick()
        // The new keyword is trimmed and goes after the default one.
        assertEquals(listOf("برداشت", "خرید"), SmsPrefs.keywords(app))
        assertEquals(2, rows.childCount)
        input.setText("\u200C")
        add.performClick()
        assertEquals(app.getString(R.string.sms_keyword_empty), ShadowToast.getTextOfLatestToast())
        input.setText("برداشت")
        add.performClick()
        assertEquals(app.getString(R.string.sms_keyword_duplicate), ShadowToast.getTextOfLatestToast())
        // The default keyword is removed first, leaving the added one alone.
        remove(0)
        assertEquals(listOf("خرید"), SmsPrefs.keywords(app))
        // Removing the last keyword is refused, so the toast shows and the list is unchanged.
        remove(0)
        assertEquals(app.getString(R.string.sms_keyword_last), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("خرید"), SmsPrefs.keywords(app))
    }

    @Test
    fun turningImportOnAsksForThePermissionThenOpensSettings() {
        val activity = open()
        val switch = settings(activity).findViewById<Switch>(R.id.sms_switch)
        // The first turn-on saves the preference and asks for the permission, since nothing was
        // asked before.
        switch.performClick()
        assertTrue(SmsPrefs.isEnabledPref(app))
        assertArrayEquals(arrayOf(Manifest.permission.RECEIVE_SMS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Answered with code 1 and a refusal. The switch then shows unchecked, because isActive
        // needs the permission.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECEIVE_SMS),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, switch.isChecked)

        // The switch is turned on again after a refusal, so it opens the app's settings page
        // instead of asking.
        switch.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The third click turns it off, and that is saved at once.
        switch.performClick()
        assertEquals(false, SmsPrefs.isEnabledPref(app))
    }

    @Test
    fun spendSmsIsQueuedOnlyWhileImportIsActive() {
        // The preference is on but the permission is missing, so the receiver drops the message.
        SmsPrefs.setEnabled(app, true)
        receive("برداشت 1,250,000 ریال ", "از کارت 6037-9975-1234-5678")
        assertNull(imports.getString("queue", null))

        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // The message has no stored keyword, so nothing is queued.
        receive("واریز 50,000 تومان")
        assertNull(imports.getString("queue", null))
        // The two parts are joined. The amount is read from the first part, and the card number in
        // the second is masked.
        receive("برداشت 1,250,000 ریال ", "از کارت 6037-9975-1234-5678")
        assertEquals("""[{"amount":"125000","note":"برداشت 1,250,000 ریال از کارت ****"}]""",
            imports.getString("queue", null))
    }

    @Test
    fun anEligiblePageLoadHandsQueuedImportsToThePage() {
        // A queue as SmsReceiver would leave it, seeded before the activity starts.
        imports.edit().putString("queue", """[{"amount":"125000","note":"خرید"}]""").commit()
        val activity = open()
        val page = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // A load under the saved address counts as eligible.
        shadowOf(page).webViewClient.onPageFinished(page, "https://shop.example/items")
        assertEquals(
            """window.dispatchEvent(new CustomEvent('sms-import', {detail: {"amount":"125000","note":"خرید"}}))""",
            shadowOf(page).lastEvaluatedJavascript
        )
        // The queue was taken, so a later load sends nothing again.
        assertNull(imports.getString("queue", null))
    }

    @Test
    fun aBlankOldPhraseShowsTheUpgradeNoteOnce() {
        // Old-format settings: import on with a blank single phrase.
        prefs.edit().putString("sms_phrase", " ").putBoolean("sms_enabled", true).commit()
        open()
        val note = ShadowAlertDialog.getLatestAlertDialog()
        // The note names the default keyword.
        assertEquals(app.getString(R.string.sms_upgrade_note, "برداشت"), shadowOf(note).message)
        ShadowAlertDialog.reset()
        open()
        // The note was marked dismissed, so a second start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
