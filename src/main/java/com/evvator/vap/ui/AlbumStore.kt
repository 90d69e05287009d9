/*
 * Holds the album root folder for the whole process. It prefers app-specific external storage and
 * falls back to internal filesDir when getExternalFilesDir returns null. obtain creates one shared
 * instance on first use with double-checked locking. writePlaylistJson stores a playlist as
 * playlist.json inside a folder named after it.
 */
package com.evvator.vap.ui

import android.annotation.SuppressLint
import android.content.Context

import com.google.gson.Gson
import com.evvator.vap.bean.Playlist

import java.io.File

class AlbumStore(ctx: Context) {

    /**
     * Keeps the application context so that the singleton does not hold on to an activity.
     */
    private val context = ctx.applicationContext
    val albumsDir: File by lazy {
        context.getExternalFilesDir(ALBUM_STORE_DIR)
            ?: File(context.filesDir, ALBUM_STORE_DIR)
    }

    fun writePlaylistJson(playlist: Playlist) {
        val file = File(albumsDir, playlist.name)
        if (!file.exists()) {
            file.mkdirs()
        }

        val playlistFile = File(file, PLAYLIST_FILE_NAME)
        if (!playlistFile.exists()) {
            playlistFile.createNewFile()
        }

        val gson = Gson()
        playlistFile.outputStream().use { out ->
            out.write(gson.toJson(playlist).encodeToByteArray())
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var _instance: AlbumStore? = null

        private const val ALBUM_STORE_DIR = "vap_albums"
        const val PLAYLIST_FILE_NAME = "playlist.json"
        const val NO_ID = -1L

        /**
         * Only the first caller's context is used, and the ctx argument of every later call is
         * ignored.
         */
        fun obtain(ctx: Context): AlbumStore {
            if (_instance == null) {
                synchronized(AlbumStore::class.java) {
                    if (_instance == null) {
                        _instance = AlbumStore(ctx)
                    }
                }
            }

            return _instance!!
        }

    }
}
