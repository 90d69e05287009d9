package extractor

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.ZipFile

/**
 * Extracts a zipped voice pack into a folder, reporting each entry to the listener.
 */
class VoicePackExtractor(private val zipFile: File) {

    /**
     * Called once per entry, after that entry is written, in zip order.
     */
    interface ExtractListener {
        /**
         * p is the share of entries extracted so far, from 0 to 1.
         */
        fun onExtracted(entry: String, p: Float)

        /**
         * Called at most once, and then onComplete is not called.
         */
        fun onError(e: Exception)

        /**
         * Called once, after the zip file is closed; an empty archive gets this alone.
         */
        fun onComplete()
    }

    /**
     * A failure is reported through onError and ends the extraction; entries that would land
     * outside outputDir fail it too.
     */
    fun extract(outputDir: File, charset: Charset, listener: ExtractListener) {
        // Anything thrown inside, including by onExtracted or onComplete, goes to onError. Entries
        // already written stay on disk.
        try {
            ZipFile(zipFile, charset).use { zip ->
                val entries = zip.entries().toList()
                val base = outputDir.canonicalFile
                entries.forEachIndexed { index, entry ->
                    val target = File(base, entry.name).canonicalFile
                    // Compares canonical paths, so names with ".." or symlinks that resolve
                    // outside base are refused.
                    if (!target.toPath().startsWith(base.toPath())) {
                        throw IOException("Invalid entry: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Archives may list a file before its folder entry, or never list the
                        // folder.
                        target.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            target.outputStream().use { input.copyTo(it) }
                        }
                    }
                    // With 4 entries, p is 0.25, 0.5, 0.75, then 1.
                    listener.onExtracted(entry.name, (index + 1) / entries.size.toFloat())
                }
            }
            listener.onComplete()
        } catch (e: Exception) {
            listener.onError(e)
        }
    }
}
