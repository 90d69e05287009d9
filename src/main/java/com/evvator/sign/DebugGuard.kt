/*
 * Throws IllegalDebugException when the manifest marks the app debuggable or a debugger is
 * connected at the moment ensureNotDebugged runs. One process-wide instance, holding the
 * application context, is built by getOrCreate and read afterwards through getInstance.
 */
package com.evvator.sign

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import com.evvator.sign.exception.IllegalDebugException

class DebugGuard(val context: Context) {

    fun ensureNotDebugged() {
        if (isDebuggable() || isDebuggerAttached()) {
            throw IllegalDebugException()
        }
    }

    fun isDebuggable(): Boolean {
        //在用户开发模式下模式为true,发布apk后模式为false
        val isDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        return isDebuggable != 0
    }

    // 是否有调试器接入
    fun isDebuggerAttached(): Boolean {
        val isDebuggerConnected = Debug.isDebuggerConnected()
        return isDebuggerConnected
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DebugGuard? = null

        /**
         * Fails with a NullPointerException if getOrCreate has not run yet.
         */
        fun getInstance(): DebugGuard = instance!!

        fun getOrCreate(app: Context): DebugGuard {
            // Double-checked locking on the volatile field builds at most one instance, even when
            // threads race.
            if (instance == null) {
                synchronized(DebugGuard::class.java) {
                    if (instance == null) {
                        instance = DebugGuard(app.applicationContext)
                    }
                }
            }
            return getInstance()
        }
    }
}
