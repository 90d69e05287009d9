/*
 * Saves an edited playlist under its name. It then replaces the album summary with the matching id
 * in a copy of the album list, and saves and publishes that copy.
 */
package com.evvator.vap

import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.Playlist

class UpdateAlbumCoroutine(
    private val vm: MainViewModel,
    private val playlist: Playlist
) {

    suspend fun run() {
        // 修改了专辑，保存
        vm.repository.writePlaylist(playlist.name, playlist)
        vm.albums.value?.also {
            // If no album has this id, or no list is loaded, only the playlist is written.
            val oldAlbum = it.firstOrNull { a -> a.id == playlist.id }
            if (oldAlbum != null) {
                val targetAlbum = AudioAlbum(oldAlbum.id, playlist.name, playlist.icon, playlist.list?.size ?: 0)
                val index = it.indexOf(oldAlbum)
                if (index != -1) {
                    val new = arrayListOf<AudioAlbum>()
                    new.addAll(it)
                    new[index] = targetAlbum
                    vm.repository.writeAlbums(new)
                    vm.albums.postValue(new)
                }
            }
        }
    }

}
