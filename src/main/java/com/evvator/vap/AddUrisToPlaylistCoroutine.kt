/*
 * Imports content URIs into a playlist. Each URI's file name decides how it is handled. Audio is
 * prepared with one reused MediaPlayer to read its duration, copied into the album directory with
 * copyUri, and appended to the stored playlist. The playlist is then saved, posted on EventBus and
 * counted. Zip URIs are collected during the loop and passed to extractUriAlbums afterwards, and
 * the player is reset and released in the finally block.
 */
package com.evvator.vap

import android.media.MediaPlayer
import android.net.Uri
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.decoder.Silk
import com.evvator.vap.ui.AlbumStore
import app.media.FileUtils
import org.greenrobot.eventbus.EventBus
import event.PlaylistChangedEvent

internal class AddUrisToPlaylistCoroutine(
    private val viewModel: MainViewModel,
    private val playlistId: String?,
    private val uris: List<Uri>,
) {
    fun run() {
        val playlist = viewModel.repository.readPlaylist(playlistId) ?: return
        val dir = viewModel.repository.getAlbumDir(playlistId)
        var sources = ArrayList<AudioSource>()

        val mediaPlayer = MediaPlayer()
        val zips = ArrayList<Uri>()
        try {
            uris.forEach { uri ->
                var fileName: String? = null
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.stop()
                    }
                    mediaPlayer.reset()
                    // If the name lookup throws, this URI is skipped entirely; a null name fails
                    // both suffix checks and is handled as plain audio.
                    fileName = FileUtils.getFileName(viewModel.context, uri)
                } catch (e: Exception) {
                    return@forEach
                }

                try {
                    // Type is decided by the file name's extension; zips are deferred to
                    // extraction after the loop.
                    if (fileName?.endsWith(".zip") == true) {
                        zips.add(uri)
                        return@forEach
                    }

                    // Suffix matching is case-sensitive, so a name ending in ".SLK" or ".ZIP" goes
                    // straight to the player as ordinary audio.
                    if (fileName?.endsWith(".slk") == true) {
                        val tmpSlk = viewModel.copyUriToTempFile(uri) // copy uri to temp file
                        val tmpMp3 = viewModel.createTempMp3File()
                        Silk.decode(
                            tmpSlk.canonicalPath,
                            tmpMp3.canonicalPath,
                            48000,
                        )
                        // The duration is taken from the decoded temporary MP3, because the player
                        // gets its path instead of the URI.
                        mediaPlayer.setDataSource(tmpMp3.canonicalPath)
                    } else {
                        mediaPlayer.setDataSource(viewModel.context, uri)
                    }
                    mediaPlayer.prepare()
                    // The original URI, not the decoded MP3, is what copyUri stores in the album
                    // directory, even for Silk input.
                    val saved = viewModel.repository.copyUri(uri, dir)
                    if (saved != null) {
                        sources.add(AudioSource(saved, mediaPlayer.duration))
                    }
                } catch (e: Exception) {
                }
            }
            // Example: a stored list of 2 plus 3 new sources is saved as 5 entries and reported as
            // count 5; a null stored list is replaced by the 3 new sources.
            if (sources.size > 0) {
                playlist.list?.let {
                    val newList = ArrayList<AudioSource>(it)
                    newList.addAll(sources)
                    sources = newList
                }

                playlist.list = sources
                viewModel.repository.writePlaylist(playlistId, playlist)
                EventBus.getDefault().post(PlaylistChangedEvent(playlist))
                viewModel.updateAlbumCount(playlist.id, playlist.list?.size ?: 0)
            }

            // Extraction runs only after the playlist has been saved; an exception thrown here is
            // caught and printed by the outer handler.
            if (zips.isNotEmpty()) {
                viewModel.extractUriAlbums(
                    zips,
                    AlbumStore.obtain(viewModel.context).albumsDir,
                )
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
