/*
 * Tests HeaderDecoration with item_list_shortcut as its header on a laid-out list of 20 rows. The
 * offsets for the first child show where the header's room is. Calling onDrawOver alone on a
 * bitmap shows only header pixels, so everything else stays transparent. NATIVE graphics mode
 * gives real pixels.
 */
package com.evvator.vap.view.recyclerview.decoration

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import app.recycler.NumberAdapter
import app.recycler.laidOutList
import com.evvator.vap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeaderDecorationTest {

    private fun decorated(orientation: Int): Pair<RecyclerView, Rect> {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.addItemDecoration(HeaderDecoration(list.context, orientation, R.layout.item_list_shortcut))
        laidOutList(NumberAdapter(20), list, orientation)
        val offset = Rect()
        // Child 0 is the first row, the only one given room for the header.
        list.getItemDecorationAt(0).getItemOffsets(offset, list.getChildAt(0), list, RecyclerView.State())
        return list to offset
    }

    private fun drawOver(list: RecyclerView): Bitmap {
        val bitmap = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)
        list.getItemDecorationAt(0).onDrawOver(Canvas(bitmap), list, RecyclerView.State())
        return bitmap
    }

    @Test
    fun headerTakesTheRoomBeforeTheFirstRowAndScrollsAwayWithIt() {
        val (list, offset) = decorated(RecyclerView.VERTICAL)
        val height = offset.top
        assertTrue(height > 0 && offset.left == 0)
        assertEquals(height, list.getChildAt(0).top)
        // Rows here are 100 px tall, so the second row starts one row below the header.
        assertEquals(height + 100, list.getChildAt(1).top)

        // The header scrolls up with the first row by 10. For a 120 px header, pixel 109 is still
        // white and 111 is past its bottom.
        list.scrollBy(0, 10)
        val shifted = drawOver(list)
        assertEquals(Color.WHITE, shifted.getPixel(5, height - 11))
        assertEquals(Color.TRANSPARENT, shifted.getPixel(5, height - 9))

        // After 510 px the header is gone, so even the top pixel is transparent.
        list.scrollBy(0, 500)
        assertEquals(Color.TRANSPARENT, drawOver(list).getPixel(5, 0))
    }

    @Test
    fun horizontalHeaderTakesTheRoomLeftOfTheFirstColumn() {
        val (list, offset) = decorated(RecyclerView.HORIZONTAL)
        assertTrue(offset.left > 0 && offset.top == 0)
        assertEquals(offset.left, list.getChildAt(0).left)
        assertEquals(Color.WHITE, drawOver(list).getPixel(offset.left - 1, 5))
    }
}
