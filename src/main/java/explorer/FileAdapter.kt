/*
 * Lists the children of a java.io.File directory that pass the filter, read once at construction
 * and sorted with directories first, then by name. A ".." row for the parent comes first unless
 * the directory is the external storage root. Selection is by absolute path through selectedPaths,
 * read each time a row is bound. No click handling is set up here.
 */
package explorer

import android.os.Environment
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.explorer.R
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

class FileAdapter(
    val directory: File,
    val filter: FileFilter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_FILE = 0
        const val VIEW_TYPE_DIRECTORY = 1
    }

    /**
     * Matched against each item's absolutePath; null means nothing is selected. Changing it does
     * not refresh rows by itself.
     */
    var selectedPaths : List<String>? = null

    /**
     * parentFile can also be null for a top-level path, and then no ".." row appears.
     */
    val parentDirectory = if (directory.absolutePath == Environment.getExternalStorageDirectory().absolutePath) {
        null
    } else {
        directory.parentFile
    }

    /**
     * listFiles returns null when the directory can't be read, so the list falls back to empty. It
     * must be declared before the init block that sorts it.
     */
    val files = directory.listFiles(filter)?.toMutableList() ?: mutableListOf()

    init {
        Collections.sort(files, FileNameComparator())
    }

    private val dateFormat = SimpleDateFormat("yyyy/M/d HH:mm", Locale.SIMPLIFIED_CHINESE)

    /**
     * Directories before files, then by name ignoring case.
     */
    class FileNameComparator : Comparator<File> {
        // Null sorts first, and a directory sorts before a file. Otherwise names compare ignoring
        // case: "abc" versus "ABD" is negative. An entry that is neither a file nor a directory
        // also falls to the name comparison.
        override fun compare(file1: File?, file2: File?): Int {
            var ret = -1
            if (file1 == null) {
                ret = -1
            } else if (file2 == null) {
                ret = 1
            } else if (file1.isDirectory && file2.isFile) {
                ret = -1
            } else if (file1.isFile && file2.isDirectory) {
                ret = 1
            } else {
                ret = file1.name.compareTo(file2.name, true)
            }

            return ret
        }
    }

    override fun getItemCount(): Int {
        return files.size + if (parentDirectory != null) {
            1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) ?: return -1
        return if (item.isDirectory) VIEW_TYPE_DIRECTORY else VIEW_TYPE_FILE
    }

    fun formatDate(item: File): String {
        return dateFormat.format(item.lastModified())
    }

    /**
     * item.extension is the text after the last dot, or empty if there is none, and an empty
     * extension gets the generic icon.
     */
    fun getFileIconRes(ext: String?): Int {
        return when (ext?.lowercase()) {
            "zip" -> {
                R.drawable.ic_file_explorer_zip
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
     * With a parent row, position 0 is the parent and files[i] is at position i+1; out-of-range
     * positions give null.
     */
    fun getItem(pos: Int): File? {
        if (parentDirectory != null) {
            if (pos == 0) {
                return parentDirectory
            }
            return files.getOrNull(pos - 1)
        }

        return files.getOrNull(pos)
    }

    /**
     * For example, if position 2 holds a file whose absolute path is in selectedPaths, this
     * returns true; a null list or a missing item gives false.
     */
    fun isSelected(pos: Int) : Boolean {
        val selectedPaths = this.selectedPaths ?: return false
        val item = getItem(pos)
        return item != null && selectedPaths.contains(item.absolutePath)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: ItemViewHolder = if (viewType == VIEW_TYPE_DIRECTORY) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_explorer_directory, parent, false)
            DirectoryViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_explorer_file, parent, false)

            ItemViewHolder(itemView)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        val selected = isSelected(position)

        if (holder is DirectoryViewHolder) {
            // The parent row is found by equality with parentDirectory rather than by position 0.
            if (parentDirectory == item) {
                holder.nameView.text = ".."
                holder.descView.text = "返回上层目录"
            } else {
                holder.nameView.text = item.name
                holder.descView.text = formatDate(item)
            }

            // Unlike file rows, directory rows can show as checked when their path is selected.
            holder.checkBox.isChecked = selected

        } else if (holder is ItemViewHolder) {
            holder.nameView.text = item.name
            holder.iconView.setImageResource(getFileIconRes(item.extension))
            holder.descView.text = formatDate(item)
            holder.checkBox.isChecked = selected
        }
    }
}
