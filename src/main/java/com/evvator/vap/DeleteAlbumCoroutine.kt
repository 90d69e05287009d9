/*
 * Deletes each given album through the repository in list order; an empty list does nothing.
 */
package com.evvator.vap

import com.evvator.vap.bean.AudioAlbum

internal class DeleteAlbumCoroutine(
    private val viewModel: MainViewModel,
    private val albums: List<AudioAlbum>,
) {
    fun run() {
        albums.forEach { viewModel.repository.deleteAlbum(it) }
    }
}
