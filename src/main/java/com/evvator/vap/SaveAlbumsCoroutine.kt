/*
 * Persists the given album list through the repository without changing the published albums.
 */
package com.evvator.vap

import com.evvator.vap.bean.AudioAlbum

class SaveAlbumsCoroutine(
    private val vm: MainViewModel,
    private val newAlbumList: List<AudioAlbum>
) {

    suspend fun run() {
        vm.repository.writeAlbums(newAlbumList)
    }

}
