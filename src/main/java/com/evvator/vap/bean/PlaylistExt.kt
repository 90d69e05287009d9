/*
 * Derives an album summary from a playlist and resolves icon names to a file in the album's
 * folder, or to the default album drawable when there is no icon.
 */
package com.evvator.vap.bean

import android.content.Context
import com.evvator.vap.R
import com.evvator.vap.ui.AlbumStore
import java.io.File

fun Playlist.getAlbum(): AudioAlbum {
    // count is 0 when the list is null. For example, a playlist without a list gives an album with
    // count 0.
    return AudioAlbum(id = id, name = name, icon = icon, count = list?.size ?: 0)
}

fun Playlist.loadIcon(context: Context): Any {
    return icon?.let {
        File(AlbumStore.obtain(context).albumsDir, "${name}${File.separator}$icon")
    } ?: R.drawable.ic_default_album_box
}

fun AudioAlbum.loadIcon(context: Context): Any {
    return icon?.let {
        File(AlbumStore.obtain(context).albumsDir, "${name}${File.separator}$icon")
    } ?: R.drawable.ic_default_album_box
}

fun loadIcon(icon: String?, context: Context, albumName: String): Any {
    return icon?.let {
        File(AlbumStore.obtain(context).albumsDir, "${albumName}${File.separator}$icon")
    } ?: R.drawable.ic_default_album_box
}
