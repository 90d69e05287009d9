/*
 * Lets AndroidX Startup build the shared DebugGuard through getOrCreate, declaring no other
 * initializers it depends on.
 */
package com.evvator.sign

import android.content.Context
import androidx.startup.Initializer

class SignCheckInitializer : Initializer<DebugGuard> {
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return arrayListOf()
    }

    override fun create(context: Context): DebugGuard {
        val debugGuard = DebugGuard.getOrCreate(context)
        return debugGuard
    }
}
