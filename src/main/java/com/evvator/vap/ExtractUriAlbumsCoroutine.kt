/*
 * Extracts zip archives picked by Uri. Each target folder is first checked to lie inside
 * outputDir; the zip is then copied to a temporary file, extracted into its own album folder and
 * summarized as an album appended to a copy of the current list. After the loop the final progress
 * is posted and the full list is saved and published. The nested callback forwards progress and
 * deletes each temporary copy.
 */
package com.evvator.vap

import android.net.Uri
import com.evvator.vap.bean.AudioAlbum
import extractor.VoicePackExtractor
import toast.ToastHelper
import app.media.FileUtils
import java.io.File

/**
 * Extracts zips chosen by Uri, naming each album folder after the Uri's display name without its
 * extension.
 */
class ExtractUriAlbumsCoroutine(
    private val vm: MainViewModel,
    private val fileList: List<Uri>,
    private val outputDir: File
) {

    suspend fun run() {

        val newAlbumList = arrayListOf<AudioAlbum>()
        vm.albums.value?.also { newAlbumList.addAll(it) }

        val zipCount = fileList.size
        fileList.forEachIndexed { index, zipUri ->
            val displayName = FileUtils.getFileName(vm.getApplication(), zipUri)?.substringBeforeLast('.') ?: ""
            val albumDir = File(outputDir, displayName)
            // A name such as "../x" resolves outside outputDir and is skipped with a toast; the
            // loop goes on with the next Uri and adds no album for it.
            if (!isInsideOutputDir(albumDir)) {
                ToastHelper.show("语音包提取失败")
                return@forEachIndexed
            }
            val progress =
                MainViewModel.ExtractProgress(displayName, "", index.toFloat() / zipCount, 0f)

            val tmpf = vm.copyUriToTempFile(zipUri)

            val playlist =
                vm.extractZip(tmpf, albumDir, ExtractUriAlbumCallback(progress, vm, tmpf))

            val audioAlbum = AudioAlbum(playlist.id, playlist.name, playlist.icon, playlist.list?.size ?: 0)
            newAlbumList.add(audioAlbum)
        }

        vm.progress.postValue(MainViewModel.ExtractProgress("提取完成", "", 1f, 1f))

        vm.repository.writeAlbums(newAlbumList)
        vm.albums.postValue(newAlbumList)
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, so only paths beneath outputDir
     * pass; an empty name, which is outputDir itself, does not.
     */
    private fun isInsideOutputDir(dir: File): Boolean {
        val base = outputDir.canonicalFile.path
        val target = dir.canonicalFile.path
        // The trailing separator keeps a sibling such as "/out2" from matching the base "/out".
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target.startsWith(prefix)
    }

    // Reports progress and deletes the temporary copy once extraction ends
    private class ExtractUriAlbumCallback(private val progress: MainViewModel.ExtractProgress, private val vm: MainViewModel, private val file: File) : VoicePackExtractor.ExtractListener {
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
            progress.entry = entry
            progress.secondProgress = p
            vm.progress.postValue(progress)
        }
    }


}
