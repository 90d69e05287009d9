/*
 * Imports audio files given as path strings into a playlist, on the calling thread. One
 * MediaPlayer is reused to prepare each path and read its duration. importFromString copies the
 * file into the album directory. The results are appended to the stored playlist, which is saved,
 * posted on EventBus and counted through updateAlbumCount.
 */
package com.evvator.vap

import android.media.MediaPlayer
import com.evvator.vap.bean.AudioSource
import event.PlaylistChangedEvent
import org.greenrobot.eventbus.EventBus

internal class AddToPlaylistCoroutine(
    private val viewModel: MainViewModel,
    private val playlistId: String?,
    private val paths: List<String>,
) {
    fun run() {
        // An unreadable playlist returns before the player is created.
        val playlist = viewModel.repository.readPlaylist(playlistId) ?: return
        val dir = viewModel.repository.getAlbumDir(playlistId)
        var sources = ArrayList<AudioSource>()

        val mediaPlayer = MediaPlayer()
        try {
            paths.forEach { path ->
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.stop()
                    }
                    // A path that fails to reset, open, prepare or import is skipped, and the loop
                    // moves on to the next path.
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(path)
                    mediaPlayer.prepare()
                    val saved = viewModel.repository.importFromString(path, dir)
                    if (saved != null) {
                        sources.add(AudioSource(saved, mediaPlayer.duration))
                    }
                } catch (e: Exception) {
                }
            }
            // Nothing is written or posted when no path succeeded, so an import where every path
            // fails leaves the playlist untouched.
            if (sources.size != 0) {
                playlist.list?.let {
                    val newList = ArrayList<AudioSource>(it)
                    newList.addAll(sources)
                    sources = newList
                }

                // Example: 4 stored entries plus 1 new source saves 5 entries and reports count 5.
                playlist.list = sources
                viewModel.repository.writePlaylist(playlistId, playlist)
                EventBus.getDefault().post(PlaylistChangedEvent(playlist))
                viewModel.updateAlbumCount(playlist.id, playlist.list?.size ?: 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                mediaPlayer.reset()
                mediaPlayer.release()
            } catch (e: Exception) {
            }
        }
    }
}
