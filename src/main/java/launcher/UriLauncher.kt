package launcher

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Shares a file uri, such as an exported album zip, through the system's chooser.
 */
class UriLauncher private constructor(private val fragment: Fragment) {

    fun launch(uri: Uri, requestCode: Int) {
        // The receiver may only read the uri through the grant below, which goes with the intent.
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null title leaves the chooser's default heading. The result comes to the fragment with
        // requestCode.
        fragment.startActivityForResult(Intent.createChooser(send, null), requestCode)
    }

    companion object {
        fun get(fragment: Fragment): UriLauncher = UriLauncher(fragment)
    }
}
