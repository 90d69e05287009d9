/*
 * Reserves a gap after each list item and paints the Drawable into it. getItemOffsets and onDraw
 * both ask hasDivider, so each divider is drawn in exactly the gap reserved for it: below items in
 * a vertical list, right of them otherwise. The setters change the thickness and whether the last
 * item gets a divider; they apply at the next layout and draw.
 */
package decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider after each item of a list, along the list's orientation.
 */
class AlbumDividerDecoration(
    context: Context,
    private val orientation: Int,
    private val divider: Drawable,
) : RecyclerView.ItemDecoration() {

    /**
     * Lets a colour resource stand in for the Drawable.
     */
    constructor(context: Context, orientation: Int, @ColorRes color: Int) :
            this(context, orientation, ColorDrawable(ContextCompat.getColor(context, color)))

    /**
     * Thickness in pixels, 1 unless set.
     */
    private var dividerHeight = 1
    private var showEndDivider = true

    fun setDividerHeight(height: Int) {
        dividerHeight = height
    }

    fun setShowEndDivider(show: Boolean) {
        showEndDivider = show
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // With end dividers off, the item at position 4 of 5 gets none; a view no longer in the
        // adapter has position -1 and keeps its divider.
        return showEndDivider || position < (parent.adapter?.itemCount ?: 0) - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent)) {
            outRect.setEmpty()
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight)
        } else {
            outRect.set(0, 0, dividerHeight, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            if (orientation == RecyclerView.VERTICAL) {
                // Spans the list's width inside its padding, from the child's bottom down by
                // dividerHeight, e.g. bottom 200 and thickness 2 fills 200 to 202.
                divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + dividerHeight)
            } else {
                divider.setBounds(child.right, parent.paddingTop, child.right + dividerHeight, parent.height - parent.paddingBottom)
            }
            divider.draw(c)
        }
    }
}
