/*
 * Forwards per-entry extraction progress to the view model by updating and reposting one shared
 * progress object. It deletes the given file once extraction completes or fails, and shows a toast
 * on failure.
 */
package com.evvator.vap

import extractor.VoicePackExtractor
import toast.ToastHelper
import java.io.File

class ExtractFileCallback(private val progress: MainViewModel.ExtractProgress, private val vm: MainViewModel, private val file: File) :
    VoicePackExtractor.ExtractListener {
    override fun onError(e: Exception) {
        ToastHelper.show("语音包提取失败")
        // A failed delete is only printed, not rethrown, so the error handler still finishes.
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
