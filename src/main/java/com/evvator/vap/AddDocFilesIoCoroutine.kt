/*
 * For each document in turn, opens its stream through DocResolver and closes it at once with use;
 * a null stream is simply skipped.
 */
package com.evvator.vap

import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocResolver

internal class AddDocFilesIoCoroutine(
    private val docs: List<DocFile>,
    private val viewModel: MainViewModel,
) {
    fun run() {
        docs.forEach { doc ->
            DocResolver.openDocStream(viewModel.context, doc)?.use { }
        }
    }
}
