package files

import java.io.File

object DirectoryUtils {

    /**
     * Deletes the directory with everything in it.
     */
    fun deleteDirectory(dir: File): Boolean {
        // False if anything could not be deleted; what was deleted stays deleted. A missing
        // directory counts as deleted.
        return dir.deleteRecursively()
    }
}
