/*
 * Checks that ForegroundTracker reports foreground from the first activity start, and background
 * only once every started activity has stopped. Listeners are told once per switch. The second
 * activity starts before the first stops, so this hand-over must not produce a background event.
 */
package com.evvator.vap

import android.app.Activity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForegroundTrackerTest {

    @Test
    fun movingBetweenActivitiesStaysInForegroundUntilTheLastOneStops() {
        val tracker = ForegroundTracker()
        tracker.register(RuntimeEnvironment.getApplication())
        val events = ArrayList<String>()
        val listener = object : ForegroundTracker.Listener {
            override fun onForeground() { events += "fg" }
            override fun onBackground() { events += "bg" }
        }
        tracker.addListener(listener)

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).create().start()
        first.pause().stop()
        second.resume()
        assertTrue(tracker.isForeground())
        second.pause().stop()
        assertFalse(tracker.isForeground())
        assertEquals(listOf("fg", "bg"), events)

        tracker.removeListener(listener)
        first.start().stop()
        // After the listener is removed, another start and stop must add no events, so the count
        // stays at 2.
        assertEquals(2, events.size)
        first.destroy()
        second.destroy()
    }
}
