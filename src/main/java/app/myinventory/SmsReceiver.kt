package app.myinventory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues each incoming spend SMS (a keyword and an unambiguous amount) for the page to import.
 * The queue lives in its own private preferences file, apart from the non-sensitive SmsPrefs.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!SmsPrefs.isActive(context)) return
        // A long SMS arrives as several parts of one message.
        val body = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
            .joinToString("") { it?.messageBody.orEmpty() }
        val amount = SmsKeywords.spendAmount(body, SmsPrefs.keywords(context)) ?: return
        queue(context, JSONObject().put("amount", amount).put("note", SmsKeywords.cleanNote(body)))
    }

    companion object {
        private const val KEY_QUEUE = "queue"

        private fun prefs(c: Context) = c.getSharedPreferences("sms_imports", Context.MODE_PRIVATE)

        @Synchronized
        private fun queue(c: Context, item: JSONObject) {
            val list = JSONArray(prefs(c).getString(KEY_QUEUE, "[]")).put(item)
            prefs(c).edit().putString(KEY_QUEUE, list.toString()).apply()
        }

        /** Every queued import, oldest first; the queue is emptied. */
        @Synchronized
        fun take(c: Context): List<JSONObject> {
            val list = JSONArray(prefs(c).getString(KEY_QUEUE, "[]"))
            prefs(c).edit().remove(KEY_QUEUE).apply()
            return (0 until list.length()).map { list.getJSONObject(it) }
        }
    }
}
