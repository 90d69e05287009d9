package com.evvator.vap.common.doc

import android.net.Uri
import android.provider.DocumentsContract
import com.evvator.vap.App

/**
 * A document under a tree uri granted through the storage access framework; its path is its
 * document id, e.g. "primary:Android/data".
 */
class DocInfo(
    name: String,
    isDirectory: Boolean,
    lastModified: Long,
    val treeUri: Uri,
    val documentId: String,
) : DocFile(name, documentId, isDirectory, lastModified) {

    /**
     * Built from treeUri and documentId on each read.
     */
    val documentUri: Uri
        get() = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)

    override fun listFiles(): List<DocFile>? {
        // Children are DocInfos listed under the same tree grant.
        return DocResolver.listChildDocInfos(App.application, treeUri, documentId)
    }
}
