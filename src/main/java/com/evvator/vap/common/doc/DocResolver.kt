package com.evvator.vap.common.doc

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileInputStream
import java.io.InputStream

/**
 * Opens and lists DocFiles: plain files by path, documents through DocumentsContract.
 */
object DocResolver {

    /**
     * Returns null when the document cannot be opened.
     */
    fun openDocStream(context: Context, docFile: DocFile): InputStream? {
        return try {
            // A DocInfo's path is a document id, not a file path, so it opens through its uri.
            if (docFile is DocInfo) {
                context.contentResolver.openInputStream(docFile.documentUri)
            } else {
                FileInputStream(docFile.path)
            }
        } catch (e: Exception) {
            // Any exception, such as a missing file, ends as null.
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null when the uri cannot be opened.
     */
    fun openInputStream(context: Context, uri: Uri): InputStream? {
        return try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Lists the children of the document parentId under treeUri; an unreadable folder gives an
     * empty list.
     */
    fun listChildDocInfos(context: Context, treeUri: Uri, parentId: String): List<DocInfo> {
        // Children are asked for through the tree uri, so only what that grant covers is listed.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
        val result = ArrayList<DocInfo>()
        // A null cursor leaves the list empty.
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection: 0 id, 1 name, 2 mime type, 3 last
                // modified.
                result.add(
                    DocInfo(
                        c.getString(1),
                        c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                        c.getLong(3),
                        treeUri,
                        c.getString(0)
                    )
                )
            }
        }
        return result
    }
}
