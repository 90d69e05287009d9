/*
 * Keeps a user's audio albums in two places: the album list, a favorites list and an id counter as
 * JSON or numbers in a key-value store named "user_audio", and each album's playlist as
 * playlist.json inside a folder under the album storage directory. A null album name always maps
 * to one fixed default name, so the playlist, path and delete helpers resolve the same folder for
 * it. The import methods copy audio from content URIs, document files or path strings into a
 * target directory, each returning the stored file name or null, and each output file passes
 * through ensureFile first. upgradeAlbums ties these together by merging favorites into the
 * default playlist, then rewriting the playlist file and album list before clearing favorites.
 */
package audio.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.bean.getAlbum
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocResolver
import com.evvator.vap.ui.AlbumStore

import files.DirectoryUtils

import keyvalue.DataStore
import keyvalue.DataStoreFactory

import io.reactivex.Observable

import app.media.FileUtils

import org.slf4j.LoggerFactory

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AudioRepository(private val context: Context) {

    companion object {
        const val TAG = "AudioRepository"

        const val KEY_ALBUM_LIST = "album_list"
        const val KEY_FAVORITE = "favorite"
        const val KEY_ALBUM_ID = "album_id"
    }

    /**
     * Supplies albumsDir, the root under which every album folder and its playlist.json live.
     */
    private val storage = AlbumStore.obtain(context)

    private val gson = Gson()

    private val store: DataStore = DataStoreFactory.defaultFactory().createStore(context, "user_audio")

    /**
     * Emits one list and completes, with a missing key giving an empty mutable list; a parse
     * exception is not caught here, so it reaches the subscriber as an error.
     */
    fun observeAlbums(): Observable<MutableList<AudioAlbum>> {
        return Observable.create {
            val albumListJson = store.getString(KEY_ALBUM_LIST, null)
            val albumList: MutableList<AudioAlbum> = if (albumListJson == null) {
                arrayListOf()
            } else {
                gson.fromJson(albumListJson, object : TypeToken<MutableList<AudioAlbum>>() {}.type)
            }
            it.onNext(albumList)
            it.onComplete()
        }
    }

    /**
     * Returns null both when nothing is stored and when the JSON fails to parse, so callers cannot
     * tell these apart; upgradeAlbums treats either as an empty list.
     */
    fun readAlbums(): List<AudioAlbum>? {
        val albumListJson = store.getString(KEY_ALBUM_LIST, null)
        if (albumListJson == null) {
            return null
        }
        return try {
            gson.fromJson(albumListJson, object : TypeToken<List<AudioAlbum>>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads <albumsDir>/<album name>/playlist.json and returns null when the file is missing or
     * cannot be read or parsed.
     */
    fun readPlaylist(audioAlbumName: String?): Playlist? {
        val path = defaultAlbumName(audioAlbumName) + File.separator + "playlist.json"
        val file = File(storage.albumsDir, path)
        if (!file.exists()) {
            return null
        }

        return try {
            val json = file.readText()
            gson.fromJson<Playlist>(json, Playlist::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Unlike readPlaylist there is no existence check, so a missing file reaches the subscriber as
     * an error thrown by readText.
     */
    fun observePlaylist(audioAlbumName: String?): Observable<Playlist> {
        return Observable.create {
            val path = defaultAlbumName(audioAlbumName) + File.separator + "playlist.json"
            try {
                val json = File(storage.albumsDir, path).readText()
                val playlist = gson.fromJson(json, Playlist::class.java)
                it.onNext(playlist)
                it.onComplete()
            } catch (e: Exception) {
                it.onError(e)
                it.onComplete()
            }
        }
    }

    /**
     * A null result means nothing to migrate, which upgradeAlbums uses to decide whether to return
     * early.
     */
    fun readFavorites(): List<AudioSource>? {
        val favoriteJson = store.getString(KEY_FAVORITE, null) ?: return null
        return try {
            gson.fromJson(
                favoriteJson,
                object : TypeToken<List<AudioSource>>() {}.type
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Deferred form of writeAlbums that emits true once after the write.
     */
    fun saveAlbums(list: List<AudioAlbum>?): Observable<Boolean> {
        return Observable.create {
            val json = if (list == null) null else gson.toJson(list)
            store.putString(KEY_ALBUM_LIST, json)
            it.onNext(true)
            it.onComplete()
        }
    }

    fun writeAlbums(list: List<AudioAlbum>?) {
        val json = if (list == null) null else gson.toJson(list)
        store.putString(KEY_ALBUM_LIST, json)
    }

    /**
     * The stored name comes from the DISPLAY_NAME column of the first query row; a null cursor or
     * no rows makes the whole call return null without writing anything, and the input stream is
     * closed either way.
     */
    fun copyUri(uri: Uri, dir: File): String? {
        val inputStream = DocResolver.openInputStream(context, uri) ?: return null
        return inputStream.use { stream ->
            val filename = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                .use { cursor ->
                    if (cursor == null) {
                        return@use null
                    }
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: return@use null
            // ensureFile throws IOException for names that leave dir, and it is not caught here,
            // so it reaches the caller.
            FileOutputStream(ensureFile(dir, filename)).use {
                stream.copyTo(it, 4096)
            }
            filename
        }
    }

    /**
     * Returns null only when the document stream cannot be opened; otherwise the document's own
     * name is the stored file name.
     */
    fun copyDocFile(docFile: DocFile, dir: File): String? {
        val inputStream = DocResolver.openDocStream(context, docFile) ?: return null
        inputStream.use { stream ->
            FileOutputStream(ensureFile(dir, docFile.name)).use {
                stream.copyTo(it, 4096)
            }
        }
        return docFile.name
    }

    fun importFromString(path: String, dir: File): String? {
        val uri = Uri.parse(path)
        when (uri.scheme) {
            // No scheme: treat the string as a plain file path
            null -> {
                val file = File(path)
                val name = file.name
                return try {
                    // Overwrite is true, so an existing file with the same name is replaced.
                    file.copyTo(ensureFile(dir, name), true, 4096)
                    file.name
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            "file", "content" -> {
                try {
                    val filename = FileUtils.getFileName(context, uri) ?: return null
                    // When the resolver returns no stream, the name is still returned even though
                    // nothing was copied.
                    val inputStream = context.contentResolver.openInputStream(uri) ?: return filename
                    inputStream.use { stream ->
                        FileOutputStream(ensureFile(dir, filename)).use {
                            stream.copyTo(it, 4096)
                        }
                    }
                    return filename
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            "http" -> {
                return null
            }
            "https" -> {
                return null
            }
            else -> {
                LoggerFactory.getLogger(TAG).debug("未知类型: $path")
                return null
            }
        }
    }

    /**
     * Each source's uri is used as a file name relative to the album folder, and files already
     * gone are skipped.
     */
    fun deleteSources(audioAlbumName: String?, sources: List<AudioSource>) {
        sources.forEach {
            val path = defaultAlbumName(audioAlbumName) + File.separator + it.uri
            val file = File(storage.albumsDir, path)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun deleteAlbum(album: AudioAlbum) {
        // Uses album.name directly, so the default-name mapping for null does not apply here.
        val dir = File(storage.albumsDir, album.name)
        if (dir.exists()) {
            DirectoryUtils.deleteDirectory(dir)
        }
    }

    /**
     * The counter starts at 0, so the first id is 1; a stored 4 is saved back and returned as 5.
     */
    fun nextAlbumId(): Long {
        var id = store.getLong(KEY_ALBUM_ID, 0)
        id ++
        store.putLong(KEY_ALBUM_ID, id)
        return id
    }

    fun getAlbumDir(audioAlbumName: String?): File {
        return File(storage.albumsDir, defaultAlbumName(audioAlbumName))
    }

    /**
     * Creates the album folder when needed; any exception is printed and swallowed, so the caller
     * cannot tell whether the write succeeded.
     */
    fun writePlaylist(audioAlbumName: String?, playlist: Playlist) {
        val path = defaultAlbumName(audioAlbumName) + File.separator + "playlist.json"
        val file = File(storage.albumsDir, path)
        try {
            val parentFile = file.parentFile
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }

            val playlistJson = gson.toJson(playlist)
            file.writeText(playlistJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearFavorites() {
        store.remove(KEY_FAVORITE)
    }

    /**
     * Makes the default album when it has no playlist yet, and moves the favorites that older
     * versions kept in the store into it, once.
     */
    fun upgradeAlbums() {
        val favorites = readFavorites()
        val name = defaultAlbumName(null)
        val stored = readPlaylist(name)
        // Returns early only when the default playlist exists and there are no favorites; with no
        // playlist, a default one is created even when favorites are null.
        if (stored != null && favorites == null) return
        val playlist = stored ?: Playlist(nextAlbumId(), name)
        playlist.list = playlist.list.orEmpty() + favorites.orEmpty()
        writePlaylist(name, playlist)
        // Filtering by id drops the old entry for this playlist before appending it, so repeated
        // runs keep one entry; with [A(id 1), default(id 2)], id 2 is removed and the rebuilt
        // default appended.
        writeAlbums(readAlbums().orEmpty().filter { it.id != playlist.id } + playlist.getAlbum())
        // Cleared last, so if an earlier step throws, the favorites remain and migrate on a later
        // run.
        clearFavorites()
    }

    private fun defaultAlbumName(audioAlbumName: String?): String {
        return audioAlbumName ?: "我的语音包"
    }

    private fun ensureFile(dir: File, filename: String): File {
        val file = File(dir, filename)
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Canonical paths resolve "..", so a name such as "../x" that lands outside dir, or "."
        // that lands on dir itself, is rejected.
        if (target == base || !target.toPath().startsWith(base.toPath())) {
            throw IOException("Invalid file name: $filename")
        }
        // Creates the directory before the caller opens a FileOutputStream inside it.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        if (file.exists()) {
            file.createNewFile()
        }
        return file
    }
}
