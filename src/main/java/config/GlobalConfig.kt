package config

import android.os.Build

object GlobalConfig {

    /**
     * From Android 10 WeChat's folders under Android/data are reached only through a granted
     * folder access.
     */
    fun requiresWxAccessCheck(): Boolean {
        // Q is API level 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
