package storage

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Access to Android/data through the folder access that the user granted to the app (a persisted
 * tree uri permission).
 */
class StorageAccessHelper private constructor(private val context: Context) {

    /**
     * The tree of the primary volume's Android/data folder. Only a grant on exactly this uri
     * counts.
     */
    val treeUri: Uri = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:Android/data")

    private fun hasAccess(): Boolean {
        // Needs a persisted read grant; a grant on a sub-folder or on another tree doesn't match.
        return context.contentResolver.persistedUriPermissions.any { it.uri == treeUri && it.isReadPermission }
    }

    /**
     * With access, returns what onFileScanner finds in the tree; without it, runs onCanceled on the
     * main thread and returns false.
     */
    suspend fun requestAccess(onFileScanner: (Uri) -> Boolean, onCanceled: () -> Unit): Boolean {
        // Never opens a picker. Without the grant it only reports the cancel.
        if (hasAccess()) {
            // Runs on the caller's dispatcher, not on Main.
            return onFileScanner(treeUri)
        }
        // Switches to Main because onCanceled may touch views.
        withContext(Dispatchers.Main) { onCanceled() }
        return false
    }

    companion object {
        const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

        /**
         * Only the application context is stored, hence the suppression.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: StorageAccessHelper? = null

        fun getInstance(context: Context): StorageAccessHelper {
            return instance ?: synchronized(StorageAccessHelper::class.java) {
                instance ?: StorageAccessHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
