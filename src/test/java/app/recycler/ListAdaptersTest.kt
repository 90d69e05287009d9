/*
 * Checks the two list adapter bases through small String subclasses laid out in a Robolectric
 * RecyclerView: removal with undo, handing removed items over with consumePendingRemoval, moving a
 * row, and reporting row clicks and touches as adapter positions. Assertions read both
 * adapter.items and the texts of the laid-out rows. Each change is followed by relayout, because
 * the fixture list shows changes only at its next layout.
 */
package app.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListAdaptersTest {

    /**
     * Binds each item's text into Android's one-line list row. Clickable repeats the same body, so
     * both bases run the same scenarios.
     */
    class Base(items: List<String>) : BaseListAdapter<String>(items.toMutableList()) {
        override fun createViewHolder(itemView: View, viewType: Int) = object : RecyclerView.ViewHolder(itemView) {}
        override fun getItemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = items[position] }
    }

    class Clickable(items: List<String>) : ClickableListAdapter<String>(items.toMutableList()) {
        override fun createViewHolder(itemView: View, viewType: Int) = object : RecyclerView.ViewHolder(itemView) {}
        override fun getItemLayoutId(viewType: Int) = android.R.layout.simple_list_item_1
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = items[position] }
    }

    /**
     * Reads the texts of the currently laid-out children in child order, so it shows what the list
     * displays rather than what the adapter holds.
     */
    private fun texts(list: ViewGroup) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    @Test
    fun baseAdapterRemovesUndoesOnceHandsOverPendingRemovalsAndMovesARowAcrossOthers() {
        val adapter = Base(listOf("a", "b", "c", "d", "e"))
        val list = laidOutList(adapter)
        adapter.removeItem(1)
        relayout(list)
        assertEquals(listOf("a", "c", "d", "e"), texts(list))
        adapter.undoRemoval()
        // The second undo has nothing left to restore, so b comes back once, not twice.
        adapter.undoRemoval()
        relayout(list)
        assertEquals(listOf("a", "b", "c", "d", "e"), texts(list))

        // removeRange(1, 3) takes three items starting at index 1 (b, c and d), which leaves a and
        // e.
        adapter.removeRange(1, 3)
        assertEquals(listOf("a", "e"), adapter.items)
        assertEquals(listOf("b", "c", "d"), adapter.consumePendingRemoval())
        // Consuming empties the pending list, so a second call gets nothing and the undo below has
        // nothing to put back.
        assertEquals(emptyList<String>(), adapter.consumePendingRemoval())
        adapter.undoRemoval()
        assertEquals(listOf("a", "e"), adapter.items)

        val moved = Base(listOf("a", "b", "c", "d"))
        val movedList = laidOutList(moved)
        // Moving index 0 to 3 shifts b, c and d up by one, giving b, c, d, a.
        moved.moveItem(0, 3)
        relayout(movedList)
        assertEquals(listOf("b", "c", "d", "a"), moved.items)
        assertEquals(moved.items, texts(movedList))
    }

    @Test
    fun clickableAdapterUndoesOnlyTheLastRemovalAtItsStartAndMovesARowAcrossOthers() {
        val adapter = Clickable(listOf("a", "b", "c", "d"))
        adapter.removeItem(0)
        // On b, c, d this removes c and d. The undo below restores only these two, at index 1, and
        // a stays gone.
        adapter.removeRange(1, 2)
        adapter.undoRemoval()
        assertEquals(listOf("b", "c", "d"), adapter.items)
        adapter.removeItem(2)
        // Only d is pending here: the earlier removals are no longer handed over.
        assertEquals(listOf("d"), adapter.consumePendingRemoval())
        adapter.undoRemoval()
        assertEquals(listOf("b", "c"), adapter.items)

        val moved = Clickable(listOf("a", "b", "c", "d"))
        val list = laidOutList(moved)
        moved.moveItem(0, 3)
        relayout(list)
        assertEquals(listOf("b", "c", "d", "a"), moved.items)
        assertEquals(moved.items, texts(list))
    }

    @Test
    fun rowClicksReachTheListenerAsPositionsWhileAttached() {
        val base = Base(listOf("a", "b", "c"))
        val baseList = RecyclerView(RuntimeEnvironment.getApplication())
        val baseClicks = ArrayList<Int>()
        // This listener is built around the RecyclerView it serves. Clicking the third laid-out
        // row reports position 2.
        base.setOnItemClickListener(object : BaseListAdapter.ItemClickListener(baseList) {
            override fun onItemClick(v: View, position: Int) { baseClicks += position }
        })
        laidOutList(base, baseList).getChildAt(2).performClick()
        assertEquals(listOf(2), baseClicks)

        val clickable = Clickable(listOf("a", "b", "c"))
        val clicks = ArrayList<Pair<Any, Int>>()
        clickable.setOnItemClickListener { adapter, _, position -> clicks += adapter to position }
        val list = laidOutList(clickable)
        val row = list.getChildAt(1)
        row.performClick()
        // Once the adapter is detached, the second click on the same row adds nothing.
        list.adapter = null
        row.performClick()
        assertEquals(listOf<Pair<Any, Int>>(clickable to 1), clicks)
    }

    @Test
    fun tapAndLongPressOnARowReportItsPositionAndEmptySpaceNothing() {
        val events = touchRows { list, events ->
            object : RecyclerItemTouchListener(list) {
                override fun onItemClick(view: View, position: Int) { events += "click $position" }
                override fun onItemLongClick(view: View, position: Int) { events += "long $position" }
            }
        }
        // Rows are 100 px tall, so y 150 falls in row 1 and y 250 in row 2. The long press yields
        // only a long event, and the presses at y 500, below the three rows, report nothing.
        assertEquals(listOf("click 1", "long 2"), events)
    }
}
