/*
 * Turns touches on a RecyclerView into item click and long-click callbacks for subclasses, passing
 * the child view under the touch and its adapter position. Events reach the gesture detector only
 * when a child is under the touch point. onInterceptTouchEvent always returns false, so the
 * RecyclerView still handles every event itself.
 */
package explorer

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerItemTouchListener(val recyclerView: RecyclerView) : RecyclerView.SimpleOnItemTouchListener() {

    abstract fun onItemClick(view: View?, position: Int)

    abstract fun onItemLongClick(view: View?, position: Int)

    private val gestureDetector =
        GestureDetectorCompat(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true makes the detector report the tap, which fires onItemClick.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val view = recyclerView.findChildViewUnder(e.x, e.y)
                if (view != null) {
                    // The position can be RecyclerView.NO_POSITION if the child has no bound
                    // adapter item.
                    onItemLongClick(view, recyclerView.getChildAdapterPosition(view))
                }
            }
        })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            onItemClick(child, rv.getChildAdapterPosition(child))
        }
        return false
    }

}
