/*
 * Extracts each DocFile's zip into a folder of outputDir named after it. Each document is first
 * copied to a temporary file, which the nested callback deletes once extraction completes or
 * fails. One album per document is appended to a copy of the current list, and the whole list is
 * then saved through the repository and posted.
 */
package com.evvator.vap

import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.common.doc.DocFile
import extractor.VoicePackExtractor
import toast.ToastHelper
import java.io.File

class ExtractDocAlbumsCoroutine(
    private val vm: MainViewModel,
    private val fileList: List<DocFile>,
    private val outputDir: File
) {

    suspend fun run() {

        val newAlbumList = arrayListOf<AudioAlbum>()
        // Starting from the albums already loaded keeps old entries in the saved list; with none
        // loaded, it holds only the new ones.
        vm.albums.value?.also { newAlbumList.addAll(it) }

        val zipCount = fileList.size
        fileList.forEachIndexed { index, zipFile ->
            val progress =
                MainViewModel.ExtractProgress(zipFile.nameWithoutExtension, "", index.toFloat() / zipCount, 0f)

            // extractZip takes a File, so the document's content is copied to a temporary file
            // first; the callback then owns and removes that copy.
            val tmpf = vm.copyDocToTempFile(zipFile)

            val playlist =
                vm.extractZip(tmpf, File(outputDir, zipFile.nameWithoutExtension), ExtractDocAlbumCallback(progress, vm, tmpf))

            val audioAlbum = AudioAlbum(playlist.id, playlist.name, playlist.icon, playlist.list?.size ?: 0)
            newAlbumList.add(audioAlbum)
        }

        vm.progress.postValue(MainViewModel.ExtractProgress("提取完成", "", 1f, 1f))

        vm.repository.writeAlbums(newAlbumList)
        vm.albums.postValue(newAlbumList)
    }

    // Reports progress and deletes the temporary copy once extraction ends
    private class ExtractDocAlbumCallback(private val progress: MainViewModel.ExtractProgress, private val vm: MainViewModel, private val file: File) : VoicePackExtractor.ExtractListener {
        override fun onError(e: Exception) {
            ToastHelper.show("语音包提取失败")
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onComplete() {
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onExtracted(entry: String, p: Float) {
            // One progress object is updated and reposted for every entry, keeping its name and
            // outer fraction while the inner fraction advances.
            progress.entry = entry
            progress.secondProgress = p
            vm.progress.postValue(progress)
        }
    }


}
