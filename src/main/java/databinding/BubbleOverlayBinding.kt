/*
 * Inflates the bubble layout and keeps only its root, inflated detached and added to parent only
 * when attachToParent is true and parent is not null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evvator.vap.R

class BubbleOverlayBinding(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BubbleOverlayBinding {
            val root = inflater.inflate(R.layout.bubble_overlay, parent, false)
            if (attachToParent) parent?.addView(root)
            return BubbleOverlayBinding(root)
        }
    }
}
