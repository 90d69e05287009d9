/*
 * Keeps one process-wide instance, built from the application context under double-checked
 * locking; its handler, created on first use, posts work to the main looper.
 */
package manager

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * App-wide holder of the main-thread handler.
 */
class AppManager private constructor(val context: Context) {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun handler(): Handler = mainHandler

    companion object {
        @Volatile
        private var instance: AppManager? = null

        fun getInstance(context: Context): AppManager {
            return instance ?: synchronized(AppManager::class.java) {
                // The second null check inside the lock stops two racing callers from each
                // building an instance.
                instance ?: AppManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
