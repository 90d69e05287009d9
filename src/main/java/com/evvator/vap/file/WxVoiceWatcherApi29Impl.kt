package com.evvator.vap.file

import android.content.Context
import android.net.Uri
import com.evvator.vap.common.doc.DocResolver

/**
 * Finds WeChat's voice folders (MicroMsg/<account>/voice2) through a granted tree uri of
 * Android/data.
 */
class WxVoiceWatcherApi29Impl(
    ctx: Context,
    private val treeUri: Uri,
    listener: DirectoryObserver.FileListener?,
) {

    /**
     * Keeps the application context, so no activity is held.
     */
    private val context: Context = ctx.applicationContext

    /**
     * Account folders are named by 32 hex digits.
     */
    private val accountPattern = Regex("[0-9a-f]{32}")

    /**
     * True when at least one account folder holds a voice2 folder.
     */
    fun runScanWxFiles(): Boolean {
        // Document ids take the "primary:<path>" form. The granted tree must contain this id, or
        // the list is empty.
        return DocResolver.listChildDocInfos(context, treeUri, "primary:Android/data/com.tencent.mm/MicroMsg")
            .filter { it.isDirectory && accountPattern.matches(it.name) }
            .any { account ->
                DocResolver.listChildDocInfos(context, treeUri, account.documentId).any { it.isDirectory && it.name == "voice2" }
            }
    }
}
