package touch

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Turns touches into drags, reported step by step as the moved distance since the last step, and
 * into a click when the finger never moved past the touch slop.
 */
class DragTouchListener(context: Context, private val callback: Callback) : View.OnTouchListener {

    interface Callback {
        fun onDrag(v: View?, dx: Int, dy: Int)

        /**
         * dx and dy are the whole drag, from the touch down.
         */
        fun onRelease(v: View?, dx: Int, dy: Int)

        fun onClick(v: View?)
    }

    /**
     * Distance in pixels a finger may move before a touch counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates, so moving the view under the finger does not distort the
                // deltas.
                downX = event.rawX
                downY = event.rawY
                lastX = downX
                lastY = downY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once past the slop, the drag stays on until the next ACTION_DOWN.
                if (!dragging && Math.hypot((event.rawX - downX).toDouble(), (event.rawY - downY).toDouble()) > touchSlop) {
                    dragging = true
                }
                if (dragging) {
                    callback.onDrag(v, (event.rawX - lastX).toInt(), (event.rawY - lastY).toInt())
                    // Adds only the whole pixels reported, so fractions carry over. From last
                    // 100.0, raw 103.7 reports 3 and leaves last at 103.0; raw 104.2 then reports
                    // 1.
                    lastX += (event.rawX - lastX).toInt()
                    lastY += (event.rawY - lastY).toInt()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    // Measured from the down point, so it equals the sum of the drag steps, give
                    // or take sub-pixel rounding.
                    callback.onRelease(v, (event.rawX - downX).toInt(), (event.rawY - downY).toInt())
                } else {
                    callback.onClick(v)
                }
            }
        }
        // Always consumes, so the MOVE and UP events keep coming to this listener.
        return true
    }
}
