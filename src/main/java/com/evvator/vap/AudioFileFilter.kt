/*
 * Accepts a file only when it is not a directory and its extension exactly matches an allowed
 * entry; null is rejected.
 */
package com.evvator.vap

import java.io.File
import java.io.FileFilter

class AudioFileFilter(private val allowExt: Array<String>) : FileFilter {

    override fun accept(pathname: File?): Boolean {
        if (pathname == null) {
            return false
        }
        return if (pathname.isDirectory) {
            false
        } else {
            allowExt.contains(pathname.extension)
        }
    }

}
