/*
 * Tests the floating bubble and its album panel from the outside, through OverlayRig. Each test
 * starts from freshly rebuilt singletons, sends MainActivity to the background so the bubble
 * appears, and then taps the bubble or clicks panel rows and buttons. setUp records every
 * ShadowMediaPlayer that the overlay creates, so tests can check which clip played and in what
 * state. Preferences are edited before the panel opens because the overlay reads them when a clip
 * is chosen.
 */
package com.evvator.vap

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.evvator.vap.OverlayRig.app
import com.evvator.vap.OverlayRig.bubble
import com.evvator.vap.OverlayRig.click
import com.evvator.vap.OverlayRig.createAlbum
import com.evvator.vap.OverlayRig.openPanel
import com.evvator.vap.OverlayRig.page
import com.evvator.vap.OverlayRig.panel
import com.evvator.vap.OverlayRig.place
import com.evvator.vap.OverlayRig.row
import com.evvator.vap.OverlayRig.rows
import com.evvator.vap.OverlayRig.settle
import com.evvator.vap.OverlayRig.waitFor
import java.time.Duration
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OverlayTest {

    /**
     * Filled by the create listener in setUp. JUnit makes a new test instance per test, so the
     * list starts empty each time, and players.single() also asserts that exactly one player was
     * made.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // Rebuilds the singletons from this test's App and waits for the default album. Tests that
        // list albums expect that album in first place.
        OverlayRig.freshProcess()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Same BubbleWindowManager instance that freshProcess rebuilt, so keys written here are the
     * ones the overlay reads during this test.
     */
    private fun preferences() = BubbleWindowManager.getInstance(app).preferences()

    @Test
    fun bubbleShowsInBackgroundAndBubbleAndPanelLeaveInForeground() {
        val activity = OverlayRig.appInBackground()
        assertNotNull(bubble())
        OverlayRig.tap(bubble()!!)
        assertNotNull(panel())

        activity.restart().resume()
        settle()
        assertNull(bubble())
        assertNull(panel())
    }

    @Test
    fun noBubbleWithoutLeaveToDrawOverOtherApps() {
        // Overrides the permission that freshProcess granted, so the switch to the background must
        // not add a bubble window.
        ShadowSettings.setCanDrawOverlays(false)
        OverlayRig.appInBackground()
        assertNull(bubble())
    }

    @Test
    fun dragMovesBubbleKeepsPlacePerOrientationAndTapOpensPanel() {
        val activity = OverlayRig.appInBackground()
        // The default place is x 0 and y a third of the screen height, using integer division. For
        // example, a height of 960 gives (0, 320).
        val portraitStart = 0 to app.resources.displayMetrics.heightPixels / 3
        assertEquals(portraitStart, place(bubble()!!))

        // The drag moves from (100,100) to (150,130), so the bubble moves by the same 50 and 30. A
        // drag does not count as a tap, so the panel stays closed.
        OverlayRig.drag(bubble()!!, 50, 30)
        val portrait = 50 to portraitStart.second + 30
        assertEquals(portrait, place(bubble()!!))
        assertNull(panel())

        // Foreground and then background again: the bubble is removed and shown anew, yet it must
        // return to the dragged place, so that place has to outlive the window.
        activity.restart()
        activity.stop()
        settle()
        assertEquals(portrait, place(bubble()!!))

        // Landscape has no saved place yet, so it starts at the default worked out from the
        // landscape height.
        rotate("+land")
        val landscapeStart = 0 to app.resources.displayMetrics.heightPixels / 3
        assertEquals(landscapeStart, place(bubble()!!))
        OverlayRig.drag(bubble()!!, 20, 40)
        val landscape = 20 to landscapeStart.second + 40
        // Each orientation keeps its own point: going back to portrait restores the first drag,
        // and landscape restores the second.
        rotate("+port")
        assertEquals(portrait, place(bubble()!!))
        rotate("+land")
        assertEquals(landscape, place(bubble()!!))

        OverlayRig.tap(bubble()!!)
        assertNull(bubble())
        assertNotNull(panel())
    }

    /**
     * setQualifiers changes the resources, and onConfigurationChanged is called by hand so that
     * callbacks registered on the Application learn of the new orientation.
     */
    private fun rotate(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        app.onConfigurationChanged(app.resources.configuration)
        settle()
    }

    /**
     * Albums are listed with the default first and then in creation order. The search box filters
     * clips by text. With delay_play at "2", a chosen clip starts only after 2000 ms.
     */
    @Test
    fun panelListsAlbumsFiltersClipsAndPlaysChosenClipAfterDelay() {
        createAlbum("相声", "a1.mp3")
        createAlbum("配音", "hello.mp3", "bye.mp3", "hello2.mp3")
        preferences().edit().putString("delay_play", "2").apply()
        val panel = openPanel()

        assertEquals(listOf("我的语音包", "相声", "配音"), rows(page(panel, 0)).map { it.text })
        click(row(page(panel, 0), "配音"))
        // Clips load asynchronously, so the test polls until all three rows exist.
        waitFor { page(panel, 1).childCount == 3 }
        assertEquals("配音", panel.findViewById<TextView>(R.id.tvTitle).text)

        val search = panel.findViewById<EditText>(R.id.edtSearch)
        search.setText("hello")
        settle()
        // "hello" keeps both clips whose names contain it, in album order.
        assertEquals(listOf("hello.mp3", "hello2.mp3"), rows(page(panel, 1)).map { it.text })
        search.setText("")
        settle()
        assertEquals(listOf("hello.mp3", "bye.mp3", "hello2.mp3"), rows(page(panel, 1)).map { it.text })

        click(row(page(panel, 1), "bye.mp3"))
        assertNull(panel())
        assertNotNull(bubble())
        // 1800 ms is still short of the 2 s delay, so no player exists yet. The next 200 ms reach
        // 2000 ms, and exactly one player is then created with the clip's URI and started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue(players.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(DataSource.toDataSource(app, OverlayRig.clipUri("配音", "bye.mp3")), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

        // Reopening from the bubble shows the album that was last chosen.
        OverlayRig.tap(bubble()!!)
        assertEquals("配音", panel()!!.findViewById<TextView>(R.id.tvTitle).text)
    }

    @Test
    fun withPlayCloseOffPanelStaysAndExitGoesBackThenStopsPlaybackAndCloses() {
        createAlbum("合集", "x.mp3")
        preferences().edit().putBoolean("overlay_play_close", false).apply()
        val panel = openPanel()
        click(row(page(panel, 0), "合集"))
        waitFor { page(panel, 1).childCount == 1 }
        click(row(page(panel, 1), "x.mp3"))
        assertNotNull(panel())
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

        click(panel.findViewById(R.id.btnExit))
        assertNotNull(panel())
        assertEquals(listOf("我的语音包", "合集"), rows(page(panel, 0)).map { it.text })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

        click(panel.findViewById(R.id.btnExit))
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertNull(panel())
        assertNull(bubble())
    }

    @Test
    fun hideClosesPanelToBubble() {
        val panel = openPanel()
        click(panel.findViewById(R.id.btnHide))
        assertNull(panel())
        assertNotNull(bubble())
    }

    /**
     * Clearing first ensures the assertion reads the intent sent by btnApp. The intent must carry
     * FLAG_ACTIVITY_NEW_TASK because it is started from outside an activity.
     */
    @Test
    fun appButtonOpensMainActivityAndClosesPanel() {
        val panel = openPanel()
        shadowOf(app).clearNextStartedActivities()
        click(panel.findViewById(R.id.btnApp))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(panel())
    }
}
