/*
 * Checks process-wide wiring done by App: log4j and slf4j output going to one log file whose tail
 * App can read back, RxJava errors that have no consumer, and a bubble overlay. The bubble shows
 * while no activity is started, keeps a separate place for each orientation, and goes away in the
 * foreground.
 */
package com.evvator.vap

import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.WindowManager
import com.evvator.vap.overlay.BubbleOverlayView
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import org.apache.log4j.Logger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.slf4j.LoggerFactory

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun logFromLog4jAndSlf4jLandsInTheExternalLogFileAndItsTail() {
        Logger.getLogger("AppTest").info("log4j-marker")
        LoggerFactory.getLogger("AppTest").warn("slf4j-marker")
        LoggerFactory.getLogger("org.apache.http").info("below-error-level")

        // Both logging APIs write to vap.log in the external "log" directory. INFO from
        // org.apache.http stays out of it.
        val logFile = File(app.getExternalFilesDir("log"), "vap.log")
        val text = logFile.readText()
        assertTrue(text, text.contains("log4j-marker") && text.contains("slf4j-marker"))
        assertFalse(text.contains("below-error-level"))
        // A file this small comes back whole from readLogTail.
        assertArrayEquals(logFile.readBytes(), app.readLogTail())

        val big = ByteArray(200 * 1024) { (it % 251).toByte() }
        logFile.appendBytes(big)
        // 200 KiB is 204 800 bytes, so the 128 KiB tail (131 072 bytes) starts at byte 73 728 of
        // the appended block and holds nothing older.
        assertArrayEquals(big.copyOfRange(big.size - 128 * 1024, big.size), app.readLogTail())
    }

    @Test
    fun rxJavaErrorsWithoutAConsumerArePrintedAndSwallowed() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val uncaught = ArrayList<Throwable>()
        // With no error handler set, RxJava hands such errors to the current thread's
        // uncaught-exception handler. Recording that handler shows whether App's setup swallowed
        // the error instead. The previous handler is restored in finally.
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            RxJavaPlugins.onError(IllegalStateException("undelivered"))
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertTrue(uncaught.isEmpty())
    }

    @Test
    fun goingToBackgroundShowsTheBubbleWhichFollowsRotationAndForegroundRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true)
        // The tracker is process-wide: activities other tests left started must not count here.
        ForegroundTracker::class.java.getDeclaredField("startedCount").apply { isAccessible = true }
            .setInt(ForegroundTracker.getInstance(), 0)
        val bubbles = BubbleWindowManager.getInstance(app)
        // Bubbles are added through the window manager of the bubble manager's own context, so
        // that is the shadow whose views are inspected.
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(bubbles.context().getSystemService(Context.WINDOW_SERVICE))
        fun bubbleViews() = windowManager.views.filterIsInstance<BubbleOverlayView>()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ForegroundTracker.getInstance().isForeground())
        assertTrue(bubbleViews().isEmpty())

        // Stopping the only started activity puts the app in the background, and the idle runs the
        // posted work that adds the bubble.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertEquals(1, bubbleViews().size)
            val bubble = bubbleViews()[0]
            fun place() = (bubble.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
            // Stores a landscape place of (40, 70). Rotating to portrait moves the bubble away
            // from it, and rotating back restores it.
            bubbles.updatePosition(Configuration.ORIENTATION_LANDSCAPE, 40, 70)
            val landscape = place()

            val config = Configuration(app.resources.configuration)
            config.orientation = Configuration.ORIENTATION_PORTRAIT
            app.onConfigurationChanged(config)
            assertNotEquals(landscape, place())

            config.orientation = Configuration.ORIENTATION_LANDSCAPE
            app.onConfigurationChanged(config)
            assertEquals(landscape, place())

            // Returning to the foreground removes the bubble.
            controller.start().resume()
            assertTrue(bubbleViews().isEmpty())
        } finally {
            // Destroying the activity and calling onAppForeground leave no bubble behind for the
            // next test.
            controller.pause().stop().destroy()
            bubbles.onAppForeground()
        }
    }
}
