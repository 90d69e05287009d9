package audio.repository

import android.content.Context
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes an album folder as a zip: its files and subfolders, named relative to the folder.
 */
class PlaylistExporter {

    fun export(context: Context, dir: File, out: OutputStream): Result<Unit> {
        // Any read or write failure becomes a failed Result rather than a throw.
        return runCatching {
            // Closing the zip also closes out. Empty folders add no entry, as only files are
            // written.
            ZipOutputStream(out).use { zip ->
                dir.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }
}
