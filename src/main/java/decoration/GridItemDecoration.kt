/*
 * Splits horizontalSpacing among the columns so that every cell loses the same width, adds
 * verticalSpacing above every row but the first, and fills each cell's decorated area with the
 * paint.
 */
package decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps between the cells of a grid of spanCount columns, painted in the given colour.
 */
class GridItemDecoration(
    context: Context,
    private val spanCount: Int,
    @ColorRes color: Int,
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = ContextCompat.getColor(context, color) }
    private var horizontalSpacing = 0
    private var verticalSpacing = 0

    fun setHorizontalSpacing(spacing: Int) {
        horizontalSpacing = spacing
    }

    fun setVerticalSpacing(spacing: Int) {
        verticalSpacing = spacing
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        // Each column gives up the same width, so the cells stay equal.
        outRect.left = column * horizontalSpacing / spanCount
        // With 3 columns and spacing 30: column 0 gets left 0, right 20; column 1 left 10, right
        // 10; column 2 left 20, right 0, so each gives up 20 px.
        outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount
        outRect.top = if (position >= spanCount) verticalSpacing else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val bounds = Rect()
        for (i in 0 until parent.childCount) {
            // Paints the whole cell with its offsets before the children draw over it, so the
            // colour shows only in the gaps.
            parent.layoutManager?.getDecoratedBoundsWithMargins(parent.getChildAt(i), bounds)
            c.drawRect(bounds, paint)
        }
    }
}
