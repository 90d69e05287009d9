/*
 * Tracks whether any activity of the app is started by counting starts and stops from the
 * lifecycle callbacks that register attaches to the Application. Listeners hear onForeground when
 * the count goes from 0 to 1 and onBackground when it returns to 0.
 */
package com.evvator.vap

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ForegroundTracker {

    interface Listener {
        fun onForeground()
        fun onBackground()
    }

    private var startedCount = 0
    // Set while an activity is recreated for a configuration change, such as a rotation.
    private var changingConfigurations = false
    private val listeners = ArrayList<Listener>()

    companion object {
        private var instance: ForegroundTracker? = null
        fun getInstance(): ForegroundTracker {
            if (instance == null) {
                instance = ForegroundTracker()
            }
            return instance!!
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun register(context: Application) {
        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityStarted(activity: Activity) {
                // Fires onForeground only for the first started activity, and not when that start
                // follows a stop made during a rotation or other configuration change; the flag is
                // then cleared.
                startedCount++
                if (startedCount == 1 && !changingConfigurations) {
                    listeners.forEach { it.onForeground() }
                }
                changingConfigurations = false
            }

            override fun onActivityStopped(activity: Activity) {
                // The flag comes from the stopping activity, so a recreation that briefly drops
                // the count to 0 sends no onBackground, and the start that follows sends no
                // onForeground.
                startedCount--
                changingConfigurations = activity.isChangingConfigurations
                if (startedCount == 0 && !changingConfigurations) {
                    listeners.forEach { it.onBackground() }
                }
            }
        })
    }

    fun isForeground() = startedCount > 0

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
