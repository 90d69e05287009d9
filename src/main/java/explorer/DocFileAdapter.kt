/*
 * Shows a directory's DocFile entries in a RecyclerView and tracks which files are selected, in a
 * list the caller supplies and owns. Setting currentDir also sets parentDir. While parentDir is
 * non-null it takes position 0 as a ".." row, and getItem, getPosition and getItemCount all shift
 * file indices by one. Each row's click goes through a listener set in onCreateViewHolder to
 * onItemClickListener, which only works while the adapter is attached. select and deselect refresh
 * only the affected row's checkbox through a Boolean payload; selectAll, clearSelection and
 * toggleSelectAll notify nothing, so the caller must refresh.
 */
package explorer

import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.explorer.R
import java.text.SimpleDateFormat
import java.util.Locale

class DocFileAdapter(
    file: DocFile?,
    val selectedFiles: ArrayList<DocFile>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_FILE = 0
        const val TYPE_DIRECTORY = 1

        /**
         * Gets the position from the view's place among the RecyclerView's children, and does
         * nothing while the adapter is detached.
         */
        private fun dispatchItemClick(adapter: DocFileAdapter, v: View) {
            val rv = adapter.recyclerView ?: return
            val pos = rv.getChildAdapterPosition(v)
            adapter.onItemClickListener?.onItemClick(rv, v, pos)
        }

        /**
         * Reads the holder's adapter position at click time, so the position stays correct after
         * items move; it can be RecyclerView.NO_POSITION, which is passed on unchanged.
         */
        private fun dispatchHolderClick(adapter: DocFileAdapter, holder: ItemViewHolder, v: View) {
            val rv = adapter.recyclerView ?: return
            val pos = holder.adapterPosition
            adapter.onItemClickListener?.onItemClick(rv, v, pos)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView, view: View, position: Int)
    }

    var recyclerView: RecyclerView? = null
    private val clickListener = View.OnClickListener { dispatchItemClick(this, it) }

    /**
     * parentDir is worked out before the field is stored. For example, a value whose path equals
     * the external storage root gives parentDir null, so getItemCount is just files.size.
     */
    var currentDir: DocFile? = null
        set(value) {
            // No ".." entry at the storage root or for an empty path
            parentDir = if (value?.path == Environment.getExternalStorageDirectory().absolutePath
                || value?.path == ""
                || value == null
            ) {
                null
            } else {
                value.parent
            }

            field = value
        }

    /**
     * When non-null, this is the item at adapter position 0, and every file moves down one
     * position.
     */
    var parentDir: DocFile? = null
        private set

    /**
     * Formats the month and day without leading zeros and the time as 24-hour hours and minutes.
     */
    private val dateFormat = SimpleDateFormat("yyyy/M/d HH:mm", Locale.SIMPLIFIED_CHINESE)

    /**
     * Entries in display order, set separately from currentDir; this adapter neither filters nor
     * sorts them, and null counts as empty.
     */
    var files: List<DocFile>? = null

    var onItemClickListener: OnItemClickListener? = null

    init {
        currentDir = file
    }

    /**
     * The extension is lowercased first, so "MP3" and "mp3" get the same icon; a null extension
     * gets the generic file icon.
     */
    fun getFileIconRes(ext: String?): Int {
        return when (ext?.lowercase()) {
            "zip" -> {
                R.drawable.ic_file_explorer_zip
            }
            "slk" -> {
                R.drawable.ic_file_explorer_music
            }
            "mp3" -> {
                R.drawable.ic_file_explorer_music
            }
            "wav" -> {
                R.drawable.ic_file_explorer_music
            }
            else -> {
                R.drawable.ic_file_explorer_file
            }
        }
    }

    /**
     * Counts only non-directory entries; isAllSelected compares the selection against this number.
     */
    fun countFiles(): Int {
        return files?.filter { !it.isDirectory }?.count() ?: 0
    }

    /**
     * Turns a list index into an adapter position. For example, files index 2 becomes position 3
     * when there is a parent row. The result is -1 when the item isn't found or files is null.
     */
    fun getPosition(item: DocFile): Int {
        val pos = files?.indexOf(item) ?: return -1

        return if (parentDir != null) {
            pos + 1
        } else {
            pos
        }
    }

    /**
     * The inverse of getPosition: with a parent row, position 0 gives parentDir and position 3
     * gives files[2]; out-of-range positions give null.
     */
    fun getItem(pos: Int): DocFile? {
        if (parentDir != null) {
            return if (pos == 0) {
                parentDir
            } else {
                files?.getOrNull(pos - 1)
            }
        }

        return files?.getOrNull(pos)
    }

    override fun getItemCount(): Int {
        return (files?.size ?: 0) + if (parentDir != null) {
            1
        } else {
            0
        }
    }

    /**
     * A position with no item gives -1, and onCreateViewHolder inflates the file layout for it.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) ?: return -1
        return if (item.isDirectory) TYPE_DIRECTORY else TYPE_FILE
    }

    fun formatDate(item: DocFile): String {
        return dateFormat.format(item.lastModified)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Compares only sizes, not contents. With 3 files and any 3 entries selected this returns
     * true; with no files it always returns false.
     */
    fun isAllSelected(): Boolean {
        val total = countFiles()
        return total > 0 && selectedFiles.size == total
    }

    /**
     * 是否选中状态
     */
    fun isSelected(item: DocFile): Boolean {
        // Matches by equality through contains.
        return selectedFiles.contains(item)
    }

    fun isPositionSelected(pos: Int): Boolean {
        val item = getItem(pos) ?: return false
        return isSelected(item)
    }

    /**
     * 选择文件
     */
    fun select(item: DocFile) {
        // Adds without checking for an existing entry, so calling it twice puts the item in the
        // list twice. The true payload reaches the partial bind, which updates only the checkbox.
        selectedFiles.add(item)
        val pos = getPosition(item)
        if (pos >= 0) {
            notifyItemChanged(pos, true)
        }
    }

    /**
     * 全选
     */
    fun selectAll() {
        // Clears first, so only the current non-directory files remain selected; rows are not
        // notified.
        selectedFiles.clear()
        files?.filter { !it.isDirectory }?.run {
            selectedFiles.addAll(this)
        }
    }

    /**
     * 切换全选
     */
    fun toggleSelectAll(): Boolean {
        // Returns the new state: true means every file is now selected.
        if (isAllSelected()) {
            clearSelection()
            return false
        } else {
            selectAll()
            return true
        }
    }

    /**
     * 取消选择
     */
    fun deselect(item: DocFile) {
        // remove takes out only the first equal entry.
        selectedFiles.remove(item)

        val pos = getPosition(item)
        if (pos >= 0) {
            notifyItemChanged(pos, false)
        }
    }

    fun clearSelection() {
        selectedFiles.clear()
    }


    /**
     * The click listener is attached once per holder, and the position is resolved when the click
     * happens rather than at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: ItemViewHolder = if (viewType == TYPE_DIRECTORY) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_explorer_directory, parent, false)
            DirectoryViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_explorer_file, parent, false)

            ItemViewHolder(itemView)
        }

        holder.itemView.setOnClickListener {
            dispatchHolderClick(this, holder, it)
        }

        return holder
    }

    /**
     * Directory rows show ".." and a fixed caption for the parent row, otherwise the name and
     * date. File rows also set an icon from the extension and a checkbox from the selection.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return

        if (holder is DirectoryViewHolder) {
            if (parentDir != null && position == 0) {
                holder.nameView.text = ".."
                holder.descView.text = "返回上层目录"
            } else {
                holder.nameView.text = item.name
                holder.descView.text = formatDate(item)
            }

            // Directory checkboxes are always cleared; selectAll adds only files.
            holder.checkBox.isChecked = false

        } else if (holder is ItemViewHolder) {
            val checked = isPositionSelected(position)
            holder.nameView.text = item.name
            holder.iconView.setImageResource(getFileIconRes(item.extension))
            holder.descView.text = formatDate(item)

            holder.checkBox.isChecked = checked
        }
    }

    /**
     * A Boolean payload comes only from select or deselect and updates just the checkbox. If
     * several payloads are merged, the last Boolean wins; an empty list means a full rebind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else for (newInfo in payloads) {
            if (newInfo is Boolean && holder is ItemViewHolder) {
                Log.e("Cpp", "update checked: $newInfo")
                holder.checkBox.isChecked = newInfo
            }
        }
    }
}
