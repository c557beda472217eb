/*
 * Builds and drives a bottom-sheet update dialog that shows one of four states: an update offer, a
 * running download, a finished download ready to install, or a failure. The caller invokes render
 * to fill the shared views for a mode, setProgress to move the bar during a download, and show to
 * size and open the window; render and setProgress also work while the sheet is closed. The fields
 * mode and lastQuarter carry state between calls, so that one-time work (progress reset, spoken
 * announcements, refocusing) happens only on a mode change or a new quarter of progress. Opening
 * the sheet hides the activity's page from accessibility services, and any dismissal restores it.
 */
package app.myinventory

import android.content.res.Configuration
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import kotlin.math.max

/**
 * onPrimary runs on every primary-button tap whatever the mode; onDismissByUser runs only through
 * the dialog's cancel path (back, outside tap, secondary button, swipe, cancelByUser), never
 * through dismissQuietly.
 */
class UpdateSheet(
    private val activity: MainActivity,
    private val onPrimary: () -> Unit,
    private val onDismissByUser: () -> Unit
) {

    enum class Mode { AVAILABLE, DOWNLOADING, READY, FAILED }

    private val dialog = AppCompatDialog(activity, R.style.Theme_MyInventory_UpdateSheet)

    private val root: LinearLayout =
        LayoutInflater.from(activity).inflate(R.layout.update_sheet, null) as LinearLayout
    private val icon: ImageView = root.findViewById(R.id.sheet_icon)
    private val title: TextView = root.findViewById(R.id.sheet_title)
    private val meta: TextView = root.findViewById(R.id.sheet_meta)
    private val notes: LinearLayout = root.findViewById(R.id.sheet_notes)
    private val chip: TextView = root.findViewById(R.id.sheet_chip)
    private val progressBlock: View = root.findViewById(R.id.sheet_progress_block)
    private val progress: ProgressBar = root.findViewById(R.id.sheet_progress)
    private val percent: TextView = root.findViewById(R.id.sheet_percent)
    private val mb: TextView = root.findViewById(R.id.sheet_mb)
    private val body: TextView = root.findViewById(R.id.sheet_body)
    private val callout: View = root.findViewById(R.id.sheet_callout)
    private val fine: TextView = root.findViewById(R.id.sheet_fine)
    private val actions: LinearLayout = root.findViewById(R.id.sheet_actions)
    private val primary: Button = root.findViewById(R.id.sheet_primary)
    private val secondary: Button = root.findViewById(R.id.sheet_secondary)
    private val scroll: MaxHeightScrollView = root.findViewById(R.id.sheet_scroll)

    /**
     * Stays null until the first render, so the first render always counts as a change.
     */
    var mode: Mode? = null
        private set

    val isShowing: Boolean
        get() = dialog.isShowing

    /**
     * The value -1 matches no real quarter, so the next setProgress always records its quarter;
     * render resets it on entering DOWNLOADING.
     */
    private var lastQuarter = -1

    init {
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The cancel listener fires only on cancel, while the dismiss listener below fires on both
        // cancel and dismiss.
        dialog.setOnCancelListener { onDismissByUser() }
        // Any dismissal restores the page; show() marks it hidden, so the two stay balanced.
        dialog.setOnDismissListener { activity.setPageHiddenFromAccessibility(false) }

        primary.setOnClickListener { onPrimary() }
        // Cancelling rather than dismissing makes the secondary button count as a user dismissal,
        // including its cancel role during a download.
        secondary.setOnClickListener { dialog.cancel() }

        // Swipe-down-to-dismiss on the grab handle and the header.
        root.findViewById<View>(R.id.sheet_drag).enableSwipeDown()
        root.findViewById<View>(R.id.sheet_header).enableSwipeDown()
    }

    fun show() {
        // The guard keeps a second call from hiding the page again or stealing focus.
        if (dialog.isShowing) return
        // With no window the method returns before hiding the page, so the hide and restore stay
        // paired.
        val window = dialog.window ?: return
        val dm = activity.resources.displayMetrics
        val landscape =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Width is capped at 560dp; on a 1080px-wide screen at density 3 the cap is 1680px, so the
        // sheet spans the full 1080px.
        window.setLayout(minOf(dm.widthPixels, dp(560)), ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Width divided by density is the screen width in dp; a 360dp-wide screen gets the tighter
        // 16dp side padding.
        if (dm.widthPixels / dm.density <= 370f) root.setPaddingRelative(dp(16), 0, dp(16), dp(20))
        actions.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Landscape places the buttons side by side with equal weight and a 12dp start gap before
        // the secondary one; portrait stacks them full width with 12dp above the secondary one.
        for ((i, b) in listOf(primary, secondary).withIndex()) {
            val lp = b.layoutParams as LinearLayout.LayoutParams
            if (landscape) {
                lp.width = 0; lp.weight = 1f; lp.topMargin = 0
                lp.marginStart = if (i == 1) dp(12) else 0
            } else {
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT; lp.weight = 0f
                lp.topMargin = if (i == 1) dp(12) else 0; lp.marginStart = 0
            }
            b.layoutParams = lp
        }
        // Cap the card so it can never run off the top of the screen: the message scrolls inside it instead.
        val margin = dp(16) + dp(if (landscape) 110 else 230)
        // Example: portrait at density 2 gives a margin of 32 + 460 = 492px, so on a 1600px-tall
        // screen the scroll area tops out at 1108px.
        scroll.setMaxHeightPx(dm.heightPixels - margin)
        // Hide the page behind from TalkBack while the sheet is open.
        activity.setPageHiddenFromAccessibility(true)
        // A swipe that cancelled the sheet leaves the card where it was dragged; put it back.
        root.translationY = 0f
        dialog.show()
        focusTitle()
    }

    /**
     * This skips the cancel listener, so onDismissByUser is not called, but the dismiss listener
     * still restores the page for accessibility.
     */
    fun dismissQuietly() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun cancelByUser() = dialog.cancel()

    fun render(
        newMode: Mode,
        info: UpdateCheck.Info,
        installedCode: Long,
        needsInstallPermission: Boolean
    ) {
        // Calculated before mode is overwritten; it gates the progress reset, the announcements
        // and the refocus below.
        val changed = newMode != mode
        mode = newMode

        val v = UpdateCheck.fa(info.versionCode.toString())
        val sep = activity.getString(R.string.update_sep)
        // If sizeAbout yields null, listOfNotNull drops it from the meta line along with its
        // separator.
        val sizeAbout = UpdateCheck.sizeAbout(info.sizeBytes)

        // Reset the variable bits; each mode turns on what it needs.
        notes.visibility = View.GONE
        chip.visibility = View.GONE
        progressBlock.visibility = View.GONE
        body.visibility = View.GONE
        callout.visibility = View.GONE
        fine.visibility = View.GONE
        primary.visibility = View.VISIBLE
        primary.contentDescription = null
        root.setAccessibilityDelegate(null)

        when (newMode) {
            Mode.AVAILABLE -> {
                setIcon(R.mipmap.ic_launcher, 0)
                title.setText(R.string.update_available_title)
                meta.text = listOfNotNull(
                    activity.getString(R.string.update_version, v),
                    sizeAbout,
                    activity.getString(
                        R.string.update_you_have,
                        UpdateCheck.fa(installedCode.toString())
                    )
                ).joinToString(sep)
                // An empty notes list leaves the notes block hidden.
                fillNotes(info.notes)
                primary.text = withIcon(
                    activity.getString(R.string.update_available_action),
                    R.drawable.ic_update_download
                )
                // This description replaces the icon-bearing button text for screen readers and is
                // cleared at the top of every render.
                primary.contentDescription =
                    activity.getString(R.string.update_available_action_cd, v)
                secondary.setText(R.string.update_later)
                fine.visibility = View.VISIBLE
            }

            Mode.DOWNLOADING -> {
                setIcon(R.mipmap.ic_launcher, 0)
                title.text = activity.getString(R.string.update_downloading_title, v)
                meta.setText(R.string.update_downloading_meta)
                progressBlock.visibility = View.VISIBLE
                // Zeroing the bar only on entry lets repeated DOWNLOADING renders keep the current
                // progress; an unknown size falls back to a total of 0.
                if (changed) {
                    lastQuarter = -1
                    setProgress(0, info.sizeBytes ?: 0L)
                }
                primary.visibility = View.GONE
                secondary.text = withIcon(
                    activity.getString(R.string.update_cancel),
                    R.drawable.ic_update_close
                )
                secondary.contentDescription = activity.getString(R.string.update_cancel)
            }

            Mode.READY -> {
                setIcon(R.drawable.ic_update_check, R.drawable.update_tile_ok)
                title.setText(R.string.update_ready_title)
                meta.text = activity.getString(R.string.update_ready_meta, v)
                chip.visibility = View.VISIBLE
                body.setText(R.string.update_ready_body)
                body.visibility = View.VISIBLE
                // The callout appears only when the caller reports that install permission is
                // still needed.
                if (needsInstallPermission) callout.visibility = View.VISIBLE
                primary.setText(R.string.update_install)
                secondary.setText(R.string.update_later)
                if (changed) {
                    root.announceForAccessibility(
                        activity.getString(R.string.update_announce_ready)
                    )
                }
            }

            Mode.FAILED -> {
                setIcon(R.drawable.ic_update_warning, R.drawable.update_tile_bad)
                title.setText(R.string.update_failed_title)
                meta.text = listOfNotNull(
                    activity.getString(R.string.update_version, v),
                    sizeAbout
                ).joinToString(sep)
                body.setText(R.string.update_failed_body)
                body.visibility = View.VISIBLE
                primary.setText(R.string.update_retry)
                secondary.setText(R.string.update_later)
                if (changed) {
                    root.announceForAccessibility(
                        activity.getString(R.string.update_announce_failed)
                    )
                }
            }
        }

        // The cancel description belongs to the download state only; clearing it elsewhere lets
        // TalkBack read the plain button text.
        if (newMode != Mode.DOWNLOADING) secondary.contentDescription = null

        // Pane title mirrors the heading.
        if (Build.VERSION.SDK_INT >= 28) dialog.window?.decorView?.accessibilityPaneTitle = title.text
        dialog.setTitle(title.text)

        // show() focuses the title itself, so this covers only mode changes while the sheet is
        // already open.
        if (changed && dialog.isShowing) focusTitle()
    }

    fun setProgress(done: Long, total: Long) {
        val pct = UpdateCheck.percentValue(done, total)
        progress.progress = pct
        percent.text = UpdateCheck.percent(done, total)
        mb.text = UpdateCheck.progressMb(done, total)

        val cd = activity.getString(R.string.update_progress_cd, UpdateCheck.fa(pct.toString()))
        progress.contentDescription = cd
        if (Build.VERSION.SDK_INT >= 30) progress.stateDescription = cd
        // Announce only when crossing into a new quarter.
        val quarter = pct / 25
        if (quarter != lastQuarter) {
            lastQuarter = quarter
            // The reset to 0% records quarter 0 silently; a drop back into a lower quarter is
            // announced as well.
            if (pct > 0) progress.announceForAccessibility(cd)
        }
    }

    /**
     * A tile of 0 means no background, so the glyph scales to fit; a nonzero tile draws a
     * background and centres the glyph unscaled.
     */
    private fun setIcon(@DrawableRes res: Int, @DrawableRes tile: Int) {
        icon.setImageResource(res)
        if (tile != 0) {
            icon.setBackgroundResource(tile)
            icon.scaleType = ImageView.ScaleType.CENTER
        } else {
            icon.background = null
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /** Fills the bullet list (at most four items) with a fixed bullet glyph per row, laid out right-to-left. */
    private fun fillNotes(items: List<String>) {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        notes.removeAllViews()
        if (items.isEmpty()) return
        notes.visibility = View.VISIBLE
        // Items after the fourth are dropped.
        for ((i, text) in items.take(UpdateCheck.MAX_NOTES).withIndex()) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // The direction is forced whatever the device locale, so the bullet always sits on
                // the right.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                if (i > 0) setPadding(0, dp(10), 0, 0)
            }
            row.addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_update_bullet)
                // The bullet is skipped by screen readers, so only the item text is read.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                layoutParams = LinearLayout.LayoutParams(dp(18), dp(18)).apply {
                    topMargin = dp(4)
                }
            })
            row.addView(TextView(activity).apply {
                this.text = text
                textSize = 14.5f
                setTextColor(ContextCompat.getColor(activity, R.color.update_text))
                setLineSpacing(0f, 1.3f)
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                // A width of 0 with weight 1 gives the text whatever space the bullet and its
                // margin leave, so long items wrap.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(10) }
            })
            notes.addView(row)
        }
    }

    /** Appends the icon at the text's inline end via an ImageSpan placeholder. */
    private fun withIcon(text: String, @DrawableRes res: Int): CharSequence {
        // If the drawable can't be loaded, the caller gets the plain text with no trailing spaces.
        val d = ContextCompat.getDrawable(activity, res) ?: return text
        val s = dp(20)
        d.setBounds(0, 0, s, s)
        // The span covers only the final space, so the two spaces before it form the gap; for
        // "Update" (6 chars) the length becomes 9 and the icon covers index 8.
        val sb = SpannableStringBuilder(text).append("  ").append(" ")
        // ImageSpan.ALIGN_CENTER exists only from API 29; older devices align the icon to the
        // baseline.
        val align = if (Build.VERSION.SDK_INT >= 29) ImageSpan.ALIGN_CENTER
        else ImageSpan.ALIGN_BASELINE
        sb.setSpan(ImageSpan(d, align), sb.length - 1, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    private fun focusTitle() {
        // Posting defers focus until the dialog's views are attached and laid out.
        title.post {
            title.requestFocus()
            title.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }

    /**
     * Each view gets its own startY and tracking in the closure; the drag moves the whole card
     * down, clamped at 0 so it can't go up. A release more than 80dp below the start cancels the
     * dialog, while a shorter drag or ACTION_CANCEL animates it back over 120ms; these events are
     * always consumed.
     */
    private fun View.enableSwipeDown() {
        var startY = 0f
        var tracking = false
        setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = e.rawY; tracking = true; true }
                MotionEvent.ACTION_MOVE -> {
                    if (tracking) root.translationY = max(0f, e.rawY - startY)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val dy = e.rawY - startY
                    tracking = false
                    if (e.actionMasked == MotionEvent.ACTION_UP && dy > dp(80)) dialog.cancel()
                    else root.animate().translationY(0f).setDuration(120).start()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The result is truncated toward zero; at density 2.625, dp(10) gives 26.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
}
