/*
 * Tests FileAdapter's listing, parent row and selection checks on a laid-out list, its icon
 * lookup, and that RecyclerItemTouchListener reports the position of a tapped or long-pressed row.
 */
package explorer

import android.os.Environment
import android.view.View
import android.widget.TextView
import app.recycler.laidOutList
import app.recycler.touchRows
import com.evvator.vap.explorer.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExplorerListTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun listsFoldersFirstUnderAParentRowAndChecksSelectedPaths() {
        val dir = tmp.newFolder("music")
        listOf("b.txt", "C.zip", ".hidden").forEach { File(dir, it).writeText("x") }
        listOf("D", "a").forEach { File(dir, it).mkdir() }
        // The filter hides ".hidden", so only two folders and two files are listed.
        val adapter = FileAdapter(dir) { !it.isHidden }
        adapter.selectedPaths = listOf(File(dir, "C.zip").absolutePath, File(dir, "a").absolutePath)
        val list = laidOutList(adapter)

        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        // The ".." parent row comes first, then folders, then files, each sorted without regard to
        // case.
        assertEquals(listOf("..", "a", "D", "b.txt", "C.zip"), rows.map { text(it, R.id.name) })
        assertEquals("返回上层目录", text(rows[0], R.id.desc))
        // Rows are checked when their absolute path is in selectedPaths. The parent row is not
        // checked.
        assertEquals(listOf(false, true, false, false, true), rows.map { it.findViewById<android.widget.CheckBox>(R.id.check).isChecked })
        assertEquals(R.drawable.ic_file_explorer_zip, adapter.getFileIconRes("ZIP"))
    }

    @Test
    fun storageRootHasNoParentRowAndAnUnreadablePathOnlyTheParentRow() {
        // The external storage root gets no parent row, so every item is a file.
        val root = FileAdapter(Environment.getExternalStorageDirectory()) { true }
        assertNull(root.parentDirectory)
        assertEquals(root.files.size, root.itemCount)
        // An unreadable folder lists nothing but its parent.
        val missing = FileAdapter(File(tmp.root, "missing")) { true }
        assertEquals(1, missing.itemCount)
        assertEquals(tmp.root, missing.getItem(0))
    }

    @Test
    fun tapAndLongPressOnARowReportItsPositionAndEmptySpaceNothing() {
        val events = touchRows { list, events ->
            object : RecyclerItemTouchListener(list) {
                override fun onItemClick(view: View?, position: Int) { events += "click $position" }
                override fun onItemLongClick(view: View?, position: Int) { events += "long $position" }
            }
        }
        assertEquals(listOf("click 1", "long 2"), events)
    }
}
