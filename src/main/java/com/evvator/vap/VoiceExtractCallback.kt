/*
 * Relays voice pack extraction progress to the view model by updating one shared ExtractProgress
 * object and posting it again each time; errors show a fixed toast, and completion does nothing.
 */
package com.evvator.vap

import extractor.VoicePackExtractor
import toast.ToastHelper

internal class VoiceExtractCallback(
    private val progress: MainViewModel.ExtractProgress,
    private val viewModel: MainViewModel,
) : VoicePackExtractor.ExtractListener {
    override fun onExtracted(entry: String, secondProgress: Float) {
        progress.entry = entry
        progress.secondProgress = secondProgress
        viewModel.progress.postValue(progress)
    }

    override fun onError(e: Exception) {
        ToastHelper.show("语音包提取失败")
    }

    override fun onComplete() {
    }
}
