/*
 * Extracts each zip file into a folder of outputDir named after that zip, and appends one album
 * summary per zip to a copy of the current album list. It then saves and publishes that list.
 */
package com.evvator.vap

import com.evvator.vap.bean.AudioAlbum
import java.io.File

class ExtractAlbumsCoroutine(
    private val vm: MainViewModel,
    private val fileList: List<File>,
    private val outputDir: File
) {

    suspend fun run() {

        val newAlbumList = arrayListOf<AudioAlbum>()
        vm.albums.value?.also { newAlbumList.addAll(it) }

        val zipCount = fileList.size
        // The outer progress is the fraction of zips already handled, so the third of four zips
        // starts at 2/4 = 0.5.
        fileList.forEachIndexed { index, zipFile ->
            val progress =
                MainViewModel.ExtractProgress(zipFile.nameWithoutExtension, "", index.toFloat() / zipCount, 0f)
            val playlist =
                vm.extractZip(zipFile, File(outputDir, zipFile.nameWithoutExtension), VoiceExtractCallback(progress, vm))
            val audioAlbum = AudioAlbum(playlist.id, playlist.name, playlist.icon, playlist.list?.size ?: 0)
            newAlbumList.add(audioAlbum)
        }

        vm.progress.postValue(MainViewModel.ExtractProgress("提取完成", "", 1f, 1f))

        vm.repository.writeAlbums(newAlbumList)
        vm.albums.postValue(newAlbumList)
    }

}
