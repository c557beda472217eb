package app.myinventory

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A ScrollView whose measured height never exceeds the cap set by [setMaxHeightPx] (0: no cap). */
class MaxHeightScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private var maxHeightPx = 0

    fun setMaxHeightPx(px: Int) {
        maxHeightPx = px
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // A parent's own smaller limit is kept; only a larger or missing one is replaced by the cap.
        val capped = maxHeightPx > 0 &&
            (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeightPx)
        super.onMeasure(
            widthMeasureSpec,
            if (capped) MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST) else heightMeasureSpec
        )
    }
}
