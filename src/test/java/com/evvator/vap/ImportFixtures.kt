package com.evvator.vap

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.playlist.AppViewModelOwner
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.ui.AlbumStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Set-up shared by the import, explorer and coroutine tests. */
abstract class ImportFixtures {

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Lazy, so the view model is only fetched once a test uses it, after the application exists.
     */
    val vm: MainViewModel by lazy { ViewModelProvider(AppViewModelOwner.instanceFor(app))[MainViewModel::class.java] }

    val albumsDir: File get() = AlbumStore.obtain(app).albumsDir

    /**
     * albumsDir is shared by all tests, so names carry a nanoTime suffix to stay apart.
     */
    fun unique(prefix: String) = prefix + System.nanoTime()

    /** Waits up to 5 s for background work, idling the main looper in between. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition may throw while work is pending, for example on a !! of a null. That
            // counts as false.
            if (runCatching(condition).getOrDefault(false)) return
            // The deadline is checked only after the condition, so a condition met at the last
            // moment still passes.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** An album created the way the app does: its playlist.json, then the entry in the list. */
    fun createAlbum(clips: List<AudioSource>? = null, name: String = unique("album")): Playlist {
        // The playlist.json is written before addAlbum, so the folder exists by the time the list
        // names it.
        val playlist = Playlist(vm.nextId(), name, list = clips)
        AlbumStore.obtain(app).writePlaylistJson(playlist)
        vm.addAlbum(playlist)
        // The shown list and the stored list update separately, so both are awaited.
        waitUntil("album $name") {
            vm.albums.value.orEmpty().any { it.id == playlist.id } &&
                vm.repository.readAlbums().orEmpty().any { it.id == playlist.id }
        }
        return playlist
    }

    fun dir(name: String): File = File(Environment.getExternalStorageDirectory(), name).apply { mkdirs() }

    /** A clip file that the device can play for [millis] ms (registered by path and by file uri). */
    fun clip(dir: File, name: String, millis: Int): File {
        // The bytes don't matter; whether a clip plays depends only on the media info registered
        // for it.
        val file = File(dir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        playable(file, millis)
        return file
    }

    fun playable(file: File, millis: Int) {
        // The clip is registered both by path and by file uri, so either way of opening it finds
        // the duration.
        play(DataSource.toDataSource(file.path), millis)
        play(DataSource.toDataSource(app, Uri.fromFile(file)), millis)
    }

    fun playable(uri: Uri, millis: Int) = play(DataSource.toDataSource(app, uri), millis)

    private fun play(source: DataSource, millis: Int) {
        // The map keeps this duration too, because the provider set in decodeWavsUnder answers
        // from it first.
        media[source] = millis
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(millis, 0))
    }

    /** A zip holding [entries]; a null value makes a folder entry. */
    fun zip(file: File, entries: Map<String, ByteArray?>): File {
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, bytes) ->
                out.putNextEntry(ZipEntry(name))
                // A null value writes no bytes. With a name ending in "/" the entry is a folder.
                bytes?.let { out.write(it) }
                out.closeEntry()
            }
        }
        return file
    }

    /** A SILK v3 file of [frames] frames of 20 ms each. */
    fun silk(file: File, frames: Int): File {
        // One frame is a length prefix (10, 0) and 10 payload bytes: 12 bytes, 20 ms. For example,
        // 5 frames make 9 + 60 bytes and last 100 ms.
        val frame = byteArrayOf(10, 0) + ByteArray(10) { 1 }
        file.writeBytes("#!SILK_V3".toByteArray() + (1..frames).flatMap { frame.toList() })
        return file
    }

    /** Besides the registered media, the device decodes the WAV files under [dir] (length from the header). */
    fun decodeWavsUnder(dir: File) {
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val wav = dir.walk().firstOrNull { f -> f.isFile && listOf(f.path, f.canonicalPath).any { DataSource.toDataSource(it) == source } }
            val b = wav?.readBytes()
            // Reads a 32-bit little-endian int at [at].
            fun int(at: Int) = (0..3).sumOf { i -> (b!![at + i].toInt() and 0xff) shl (8 * i) }
            (media[source] ?: b?.let { (int(40).toLong() * 1000 / int(28)).toInt() })?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
        }
    }

    fun album(name: String): Playlist? = vm.repository.readPlaylist(name)

    /**
     * A content uri of [file], its stream registered with the resolver, which notes the thread that
     * opens it; a missing file falls through to the provider, which has no files.
     */
    fun contentUri(file: File, treeUri: Uri? = null, displayName: String = file.name): Uri {
        // With a tree, file.path becomes the document id. Otherwise the display name rides in the
        // "name" query parameter that FileProvider returns.
        val uri = treeUri?.let { DocumentsContract.buildDocumentUriUsingTree(it, file.path) }
            ?: Uri.Builder().scheme("content").authority(FILES).appendPath(file.path)
                .appendQueryParameter("name", displayName).build()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            // The thread is noted before the existence check, so a failed open is counted as well.
            FileProvider.openedOn.add(Thread.currentThread())
            if (file.exists()) file.inputStream() else null
        }
        return uri
    }

    fun registerProviders() {
        // The authority must equal FILES, the one contentUri builds its uris with.
        Robolectric.setupContentProvider(FileProvider::class.java, FILES)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    fun texts(view: View, id: Int): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == id && v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    companion object {
        const val FILES = "com.evvator.vap.test.files"
        /**
         * A companion object, so registrations persist across test instances.
         */
        private val media = HashMap<DataSource, Int>()
    }

    abstract class QueryProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Answers the display names of [contentUri]s; their streams are registered with the resolver. */
    class FileProvider : QueryProvider() {
        /**
         * Always one row. Tree-built document uris have no "name" parameter, so their display name
         * is null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }

        companion object {
            /**
             * Shared by every test; callers clear it before counting.
             */
            val openedOn = ArrayList<Thread>()
        }
    }

    /**
     * The device's MediaStore: audio and zip files on external storage, apps' own folders aside, in a
     * table that answers the query's own selection; clips under Ringtones are no music.
     */
    class MediaStoreProvider : QueryProvider() {
        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            val root = Environment.getExternalStorageDirectory()
            // Uris with an "audio" segment list mp3 and wav files; all others list zips.
            val audio = uri.pathSegments.contains("audio")
            // A new in-memory table per query reflects the files as they are now. SQLite applies
            // the caller's selection, arguments and order.
            val db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE files (_id, _display_name, relative_path, mime_type, date_modified, is_music)")
            // Folders named Android are skipped, which keeps the app's external files dirs, such
            // as temp and zip_temp, out of the results.
            root.walk().onEnter { it.name != "Android" }.filter { it.isFile && if (audio) it.extension in listOf("mp3", "wav") else it.extension == "zip" }
                .forEachIndexed { i, f ->
                    val mime = mapOf("mp3" to "audio/mpeg", "wav" to "audio/x-wav", "zip" to "application/zip")[f.extension]
                    val music = if (f.parentFile!!.name == "Ringtones") 0 else 1
                    // relative_path ends in "/", e.g. "Download/voice/". date_modified is in
                    // seconds.
                    db.execSQL("INSERT INTO files VALUES (?, ?, ?, ?, ?, ?)", arrayOf(i, f.name, f.parentFile!!.relativeTo(root).path + "/", mime, f.lastModified() / 1000, music))
                }
            return db.query("files", projection, s, a, null, null, o)
        }
    }
}
