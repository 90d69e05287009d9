/*
 * Hashes the APK's first signing certificate with MD5 and compares it with the expected value in a
 * string resource, throwing IllegalSignException when they differ.
 */
package com.evvator.sign

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.evvator.sign.exception.IllegalSignException
import hash.HashUtils.md5

object SignVerifier {

    fun verify(context: Context) {
        if (!TextUtils.equals(getSignMd5(context), context.getString(R.string.app_check_sign_md5))) {
            throw IllegalSignException()
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun getSignBytes(context: Context): ByteArray {
        // From Android P on, the signers come from signingInfo; older releases use the deprecated
        // signatures array. In both cases only the first entry is hashed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
                .apkContentsSigners[0]
                .toByteArray()
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                .signatures[0]
                .toByteArray()
        }
    }

    fun getSignMd5(context: Context): String {
        val signMd5 = md5(getSignBytes(context))
        return signMd5
    }
}
