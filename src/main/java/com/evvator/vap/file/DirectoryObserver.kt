/*
 * Watches a directory tree through Android FileObserver and reports files to a FileListener. Each
 * subdirectory gets its own DirectoryObserver, kept in subObservers, so construction scans the
 * tree recursively. startWatching and stopWatching cascade down to every nested observer. Files
 * present at construction and files created later go to onFileAdded, and files closed after
 * writing go to onFileModified. When a directory is deleted, its observer is stopped and dropped.
 */
package com.evvator.vap.file

import android.os.FileObserver
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class DirectoryObserver(
    val directory: File,
    private val listener: FileListener
) : FileObserver(
    directory.absolutePath,
    CREATE or DELETE or CLOSE_WRITE or ATTRIB
) {

    companion object {
        const val LOG_TAG = "DirectoryObserver"
    }

    // 保存整个表，用于管理哪些文件夹正在被监听
    private val subObservers: ConcurrentHashMap<String, FileObserver> = ConcurrentHashMap()

    interface FileListener {
        fun onFileModified(file: File)

        fun onFileAdded(file: File)
    }

    /**
     * Runs after subObservers is set, because property initialisers and init blocks execute in
     * declaration order; above that field, watchFile would find it null. Existing entries go
     * through watchFile, so the listener hears onFileAdded before watching starts.
     */
    init {
        if (!directory.exists()) {
            VoiceWatcher.logger.debug("不存在voice2文件夹，创建")
            directory.mkdirs()
        }

        directory.listFiles()?.forEach { file ->
            watchFile(file)
        }
    }

    fun createSubObserver(path: String): DirectoryObserver {
        return DirectoryObserver(File(path), listener)
    }

    fun watchFile(file: File) {
        if (file.isDirectory) {
            Log.d(LOG_TAG, "addSubDirObserver")
            // 只添加文件夹相关的observer
            val path = file.absolutePath

            Log.d(LOG_TAG, "path: ${file.absolutePath}")

            // The absolute path is the key, so a directory reported twice keeps a single observer.
            if (!subObservers.containsKey(path)) {
                val observer = createSubObserver(path)

                subObservers[path] = observer

                Log.d(LOG_TAG, "startWatching")
                observer.startWatching()
            }

        } else {
            // 启动file observer回调
            listener.onFileAdded(file)
        }
    }

    fun notifyFileModified(file: File) {
        if (file.isFile) {
            listener.onFileModified(file)
        }
    }

    fun removeSubObserver(file: File) {
        if (file.isFile) {
            // 只删除文件夹
        } else {
            Log.d(LOG_TAG, "removeSubDirObserver")
            // Reached for any deleted entry that is not a regular file, including ones that no
            // longer exist; remove returns null for untracked paths, so nothing is stopped then.
            subObservers.remove(file.absolutePath)?.stopWatching()
        }

    }

    override fun onEvent(event: Int, path: String?) {
        if (path == null) return
        // Flags are tested in this order, so an event with several bits set is handled only by the
        // first matching branch; ATTRIB events reach the final log.
        if (event and CREATE != 0) {
            if ("test_writable" == path) return
            Log.d(LOG_TAG, "创建文件：$path")
            // path is relative to the watched directory, hence it is resolved against directory.
            watchFile(File(directory, path))
        } else if (event and CLOSE_WRITE != 0) {
            if ("test_writable" == path) return
            Log.d(LOG_TAG, "修改文件：$path")
            notifyFileModified(File(directory, path))
        } else if (event and DELETE != 0) {
            if ("test_writable" == path) return
            Log.d(LOG_TAG, "删除文件：$path")
            removeSubObserver(File(directory, path))
        } else {
            Log.d(LOG_TAG, "event: $event, path: $path")
        }
    }

    override fun startWatching() {
        super.startWatching()
        subObservers.entries.forEach {
            it.value.startWatching()
        }
    }

    override fun stopWatching() {
        super.stopWatching()
        subObservers.entries.forEach {
            it.value.stopWatching()
        }
    }
}
