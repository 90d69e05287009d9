package com.evvator.vap

import com.evvator.vap.bean.AudioSource

class SaveAudioListCoroutine(
    private val vm: MainViewModel,
    private val list: List<AudioSource>,
    private val albumName: String?,
) {

    /**
     * Does nothing when no playlist is selected; otherwise replaces its entries and saves it under
     * albumName.
     */
    suspend fun run() {
        vm.playlist.value?.also {
            it.list = list
            vm.repository.writePlaylist(albumName, it)
        }
    }
}
