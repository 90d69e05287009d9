package com.evvator.vap

import com.evvator.vap.bean.AudioSource

class SaveAudioListCoroutine(
    private val vm: MainViewModel,
    private val list: List<AudioSource>,
    private val albumId: String?,
) {

    /**
     * Does nothing when no playlist is selected; otherwise replaces its entries and saves it under
     * albumId.
     */
    suspend fun run() {
        vm.playlist.value?.also {
            it.list = list
            vm.repository.writePlaylist(albumId, it)
        }
    }
}
