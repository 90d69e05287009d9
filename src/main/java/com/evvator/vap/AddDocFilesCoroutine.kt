/*
 * Runs AddDocFilesIoCoroutine on Dispatchers.IO, so run suspends the caller until that blocking
 * pass over the documents finishes.
 */
package com.evvator.vap

import com.evvator.vap.common.doc.DocFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddDocFilesCoroutine(
    private val docs: List<DocFile>,
    private val viewModel: MainViewModel,
) {
    suspend fun run() = withContext(Dispatchers.IO) {
        AddDocFilesIoCoroutine(docs, viewModel).run()
    }
}
