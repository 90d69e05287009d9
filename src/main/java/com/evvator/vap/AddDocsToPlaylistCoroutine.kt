/*
 * Imports documents into a playlist. One reused MediaPlayer prepares each audio document to read
 * its duration. The document is then copied into the playlist's album directory and kept as an
 * AudioSource. Silk documents are first decoded to a temporary MP3 and imported in that form. Zip
 * documents are set aside and passed to extractDocAlbums after the playlist is saved. New sources
 * are appended to the stored list, written back, posted on EventBus and counted through
 * updateAlbumCount, and the player is reset and released in the finally block.
 */
package com.evvator.vap

import android.media.MediaPlayer
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocInfo
import com.evvator.vap.decoder.Silk
import com.evvator.vap.ui.AlbumStore
import org.greenrobot.eventbus.EventBus
import event.PlaylistChangedEvent

internal class AddDocsToPlaylistCoroutine(
    private val viewModel: MainViewModel,
    private val playlistId: String?,
    private val docs: List<DocFile>,
) {
    suspend fun run() {
        // A playlist that can't be read ends the import before any player is created or any
        // document is touched.
        val playlist = viewModel.repository.readPlaylist(playlistId) ?: return
        val dir = viewModel.repository.getAlbumDir(playlistId)
        var sources = ArrayList<AudioSource>()

        val mediaPlayer = MediaPlayer()
        val zips = ArrayList<DocFile>()
        try {
            docs.forEach { doc ->
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.stop()
                    }
                    // Reset returns the shared player to idle so setDataSource is allowed again,
                    // including after the previous document left it in an error state.
                    mediaPlayer.reset()
                    var file = doc

                    // The extension check is lowercased, so "ZIP" is deferred to extraction as
                    // well.
                    if (file.extension.lowercase() == "zip") {
                        zips.add(doc)
                        return@forEach
                    }

                    if (file.extension.lowercase() == "slk") {
                        val tmpSlk = viewModel.copyDocToTempFile(file)
                        val tmpMp3 = viewModel.createTempMp3File()
                        Silk.decode(
                            tmpSlk.absolutePath, tmpMp3.absolutePath, 48000
                        )
                        // From here file is the decoded MP3, so both probing and copying use it
                        // rather than the original slk document.
                        file = DocFile.factory.fromFile(tmpMp3)
                    }

                    // DocInfo entries are opened by their content URI, other documents by file
                    // path.
                    if (file is DocInfo) {
                        mediaPlayer.setDataSource(viewModel.context, file.documentUri)
                    } else {
                        mediaPlayer.setDataSource(file.path)
                    }
                    mediaPlayer.prepare()
                    // The duration is read only after prepare, in milliseconds; a null copy result
                    // drops the item, and any exception in this block skips just this document.
                    val saved = viewModel.repository.copyDocFile(file, dir)
                    if (saved != null) {
                        sources.add(AudioSource(saved, mediaPlayer.duration))
                    }
                } catch (e: Exception) {
                }
            }
            // Example: a stored list of 3 plus 2 imported sources gives a new list of 5, which is
            // saved, posted and reported as count 5; with no stored list the 2 sources alone
            // become the list.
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

            // Zips are extracted into the shared albums directory rather than the playlist's own
            // directory, after the playlist write.
            if (zips.isNotEmpty()) {
                viewModel.extractDocAlbums(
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
