/*
 * Turns an audio source's uri string into a Uri, resolving bare file names inside an album folder.
 */
package com.evvator.vap.bean

import android.content.Context
import android.net.Uri
import com.evvator.vap.ui.AlbumStore
import java.io.File

fun AudioSource.toUri(context: Context, albumName: String?): Uri {
    var uri = Uri.parse(this.uri)

    // 直接指定文件路径
    if (uri.scheme == null && this.uri.last() != File.separatorChar) {
        val file = File(AlbumStore.obtain(context).albumsDir, albumName + File.separator + this.uri)
        uri = Uri.parse(file.absolutePath)
    }
    return uri
}
