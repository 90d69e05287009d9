package util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object UriUtils {

    /**
     * True for a content uri served by this app's FileProvider (authority "<package>.fileprovider").
     */
    @JvmStatic
    fun isFileProviderUri(context: Context, uri: Uri): Boolean {
        // A file uri, or a content uri of another authority, gives false. The package name must
        // match exactly.
        return uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == context.packageName + ".fileprovider"
    }
}
