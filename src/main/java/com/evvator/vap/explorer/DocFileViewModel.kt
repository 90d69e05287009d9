/*
 * Loads file listings for a browser screen and publishes them through one LiveData state holder.
 * Each listing method first sets uiState to Loading with setValue, which must run on the main
 * thread. It then does the work on the IO dispatcher inside viewModelScope and posts Success with
 * the list, or Error with the thrown exception. The sources are a document tree under Android/data
 * read through DocResolver, a directory's own children, and MediaStore queries for audio and zip
 * files, whose cursors parseCursor turns into DocFile entries. Directory listings are sorted with
 * NameComparator, while MediaStore results keep the query's newest-first order.
 */
package com.evvator.vap.explorer

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.net.Uri
import android.provider.MediaStore
import androidx.core.database.getLongOrNull
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocResolver
import filters.DocFileFilter
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocFileViewModel(context: Application) : AndroidViewModel(context) {

    /**
     * Built once, on first access. appendPath encodes the colon and slashes in
     * primary:Android/data, so the tree id and the document id each stay a single path segment.
     */
    val treeUri by lazy {
        Uri.Builder()
            .scheme("content")
            .authority("com.android.externalstorage.documents")
            .appendPath("tree")
            .appendPath("primary:Android/data")
            .appendPath("document")
            .appendPath("primary:Android/data")
            .build()
    }

    val docFiles = ArrayList<DocFile>()
    /**
     * Starts as Loading, and each listing call resets it to Loading before a result is posted.
     */
    val uiState = MutableLiveData<UiState>(UiState.Loading)

    /**
     * Sorts the given list in place, so the list must be mutable at runtime; null is ignored.
     */
    private fun sortByName(fs: List<DocFile>?) {
        if (fs == null) return
        Collections.sort(fs, NameComparator())
    }

    @Suppress("UNUSED")
    private fun sortDirectoriesFirst(fs: List<DocFile>?) {
        if (fs == null) return
        Collections.sort(fs, DirectoriesFirstComparator())
    }

    val appContext: Context
        get() = getApplication()

    /**
     * The path is prefixed with primary: to form a document id, so Android/data/x becomes
     * primary:Android/data/x. The returned list is posted as is, without sorting.
     */
    fun listPrimaryFiles(path: String) {
        uiState.value = UiState.Loading
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    DocResolver.listChildDocInfos(getApplication(), treeUri, "primary:$path")
                }.onSuccess {
                    uiState.postValue(UiState.Success(it))
                }.onFailure {
                    uiState.postValue(UiState.Error(it))
                }
            }
        }
    }

    // list the children of a directory that pass the filter, sorted by name
    fun listDirectory(directory: DocFile, filter: DocFileFilter) {
        uiState.value = UiState.Loading
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // listFiles may return null; filtered is then null, sortByName returns early
                    // and Success carries null instead of an empty list.
                    val filtered = directory.listFiles()?.filter {
                        filter.accept(it)
                    }
                    // The list that filter returns is reordered in place before it is posted.
                    sortByName(filtered)
                    filtered
                }.onSuccess {
                    uiState.postValue(UiState.Success(it))
                }.onFailure {
                    uiState.postValue(UiState.Error(it))
                }
            }
        }
    }

    // list all music files
    fun listMediaFiles(filter: DocFileFilter) {
        uiState.value = UiState.Loading
        viewModelScope.launch {
            // Here runCatching wraps withContext, so an exception thrown on the IO thread,
            // including a failed query, comes back to the launching coroutine and becomes Error.
            runCatching {
                withContext(Dispatchers.IO) {
                    // Keeps only rows whose MIME type is audio/mpeg or audio/x-wav and that
                    // MediaStore marks as music, newest first. The DocFileFilter is then applied
                    // in memory to the parsed entries.
                    parseCursor(
                        appContext.contentResolver.query(
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                            } else {
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            }),
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                arrayOf(
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.DISPLAY_NAME,
                                    MediaStore.Audio.Media.RELATIVE_PATH,
                                    MediaStore.Audio.Media.MIME_TYPE,
                                    MediaStore.Audio.Media.DATE_MODIFIED
                                )
                            } else {
                                arrayOf(
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.DISPLAY_NAME,
                                    MediaStore.Audio.Media.DATA,
                                    MediaStore.Audio.Media.MIME_TYPE,
                                    MediaStore.Audio.Media.DATE_MODIFIED
                                )
                            },
                            "(mime_type = ? OR mime_type = ?) AND is_music != 0",
                            arrayOf("audio/mpeg", "audio/x-wav"),
                            MediaStore.Audio.Media.DATE_MODIFIED + " DESC",
                        )
                    ).filter { filter.accept(it) }
                }
            }.onSuccess {
                uiState.postValue(UiState.Success(it))
            }.onFailure {
                uiState.postValue(UiState.Error(it))
            }
        }
    }

    // list all zip files
    fun listZipFiles() {
        uiState.value = UiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Queries the whole external files table for application/zip. Before Q, index
                    // 1 holds TITLE, but parseCursor takes the name from DATA on those versions,
                    // so TITLE is never read.
                    parseCursor(
                        appContext.contentResolver.query(
                            (MediaStore.Files.getContentUri("external")),
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                arrayOf(
                                    MediaStore.Files.FileColumns._ID,
                                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                                    MediaStore.Files.FileColumns.RELATIVE_PATH,
                                    MediaStore.Files.FileColumns.MIME_TYPE,
                                    MediaStore.Files.FileColumns.DATE_MODIFIED
                                )
                            } else {
                                arrayOf(
                                    MediaStore.Files.FileColumns._ID,
                                    MediaStore.Files.FileColumns.TITLE,
                                    MediaStore.Files.FileColumns.DATA,
                                    MediaStore.Files.FileColumns.MIME_TYPE,
                                    MediaStore.Files.FileColumns.DATE_MODIFIED
                                )
                            },
                            MediaStore.Files.FileColumns.MIME_TYPE + " == ?",
                            arrayOf("application/zip"),
                            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC",
                        )
                    )
                }
            }.onSuccess {
                uiState.postValue(UiState.Success(it))
            }.onFailure {
                uiState.postValue(UiState.Error(it))
            }
        }
    }

    /**
     * Returns an empty list for a null cursor or one with no rows, and use closes the cursor in
     * every case.
     */
    private fun parseCursor(cursor: Cursor?): List<DocFile> {
        return cursor?.use { c ->
            if (c.moveToFirst()) {
                val result = ArrayList<DocFile>()
                do {
                    // Index 2 holds RELATIVE_PATH from Q onward and the full DATA path before
                    // that.
                    var relativePath = c.getString(2)
                    // Before Q the name is the part after the last slash, so
                    // /storage/emulated/0/Music/a.mp3 gives a.mp3. With no slash, lastIndexOf
                    // returns -1 and the whole string is kept.
                    val name =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getString(1) else relativePath.substring(
                            relativePath.lastIndexOf("/") + 1
                        )
                    // A null date becomes 0. The value is later multiplied by 1000, so a stored
                    // 120 becomes 120000 milliseconds.
                    val modified = c.getLongOrNull(4) ?: 0L
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Rebuilds an absolute path from the relative one. For example, relative
                        // path Music/ and name a.mp3 give Music/a.mp3 under the external storage
                        // directory.
                        relativePath = File(Environment.getExternalStorageDirectory(), relativePath + name).absolutePath
                    }
                    // date_modified is in seconds
                    result.add(DocFile.createMedia(name, relativePath, modified * 1000L))
                } while (c.moveToNext())
                result
            } else {
                emptyList()
            }
        } ?: emptyList()
    }

    /**
     * Puts null entries first, then directories before files.
     */
    private class DirectoriesFirstComparator : Comparator<DocFile> {

        override fun compare(lhs: DocFile?, rhs: DocFile?): Int {
            if (lhs == null) return -1
            if (rhs == null) return 1
            if (lhs.isDirectory && !rhs.isDirectory) return -1
            if (!lhs.isDirectory && rhs.isDirectory) return 1
            // both entries of the same kind
            return 1
        }

    }

    /**
     * Sorts nulls first, then directories before files, then names compared ignoring case. A
     * directory zeta precedes a file Alpha, and a file apple precedes a file Banana.
     */
    private class NameComparator : Comparator<DocFile> {
        override fun compare(f1: DocFile?, f2: DocFile?): Int {
            if (f1 == null) return -1
            if (f2 == null) return 1
            return if (f1.isDirectory && !f2.isDirectory) -1 else if (!f1.isDirectory && f2.isDirectory) 1 else f1.name.compareTo(
                f2.name,
                true
            )

        }
    }

}
