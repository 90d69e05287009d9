package com.evvator.vap.common.doc

import java.io.File

/**
 * A file of the device's storage, by path. Two DocFiles are equal when they have the same path.
 */
open class DocFile(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val lastModified: Long,
) {

    /**
     * Empty when the name has no dot.
     */
    val extension: String
        get() = name.substringAfterLast('.', "")

    /**
     * The whole name when it has no dot. Only the last dot splits, so "a.b.mp3" gives "a.b".
     */
    val nameWithoutExtension: String
        get() = name.substringBeforeLast(".")

    val parent: DocFile?
        get() = File(path).parentFile?.let { factory.fromFile(it) }

    open fun listFiles(): List<DocFile>? {
        // null when the path is no folder or cannot be read.
        return File(path).listFiles()?.map { factory.fromFile(it) }
    }

    override fun equals(other: Any?): Boolean {
        // The class must match too, so a DocInfo never equals a plain DocFile with the same path.
        return other is DocFile && other.javaClass == javaClass && other.path == path
    }

    /**
     * Hashed by path alone, in step with equals.
     */
    override fun hashCode(): Int = path.hashCode()

    class Factory {
        fun fromFile(file: File): DocFile {
            return DocFile(file.name, file.absolutePath, file.isDirectory, file.lastModified())
        }
    }

    companion object {
        @JvmField
        val factory = Factory()

        /**
         * A file that the MediaStore reports, by name and full path.
         */
        fun createMedia(name: String, path: String, lastModified: Long): DocFile {
            return DocFile(name, path, false, lastModified)
        }
    }
}
