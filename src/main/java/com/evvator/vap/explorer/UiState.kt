/*
 * States of a file listing: Loading, then Success with the files, which may be null, or Error with
 * the cause.
 */
package com.evvator.vap.explorer

import com.evvator.vap.common.doc.DocFile

sealed class UiState {
    object Loading : UiState()

    class Success(val files: List<DocFile>?) : UiState()

    class Error(val error: Throwable) : UiState()
}
