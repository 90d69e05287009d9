/*
 * Robolectric tests of PlayerHelper's delayed playback on the main looper, which the tests advance
 * by hand. A ShadowMediaPlayer create listener records every player in creation order, so each
 * test can check data sources and states. Clips are file paths registered with 60-second media
 * info. The tests cover the delay, a newer call replacing a waiting one, one clip at a time,
 * release on completion, and a clip that cannot be played.
 */
package app.overlay.control

import android.net.Uri
import android.os.Looper
import com.evvator.vap.OverlayRig
import com.evvator.vap.OverlayRig.app
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerHelperTest {

    /**
     * Filled by the create listener; a new list comes with each test instance.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private lateinit var helper: PlayerHelper

    @Before
    fun setUp() {
        OverlayRig.freshProcess()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        helper = PlayerHelper.getInstance(app)
    }

    private fun clip(name: String): Uri {
        val uri = Uri.parse(File(app.filesDir, name).absolutePath)
        // MediaInfo gives a 60000 ms duration and no preparation delay, so a started clip finishes
        // after 60 seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(source(uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        return uri
    }

    private fun source(uri: Uri) = DataSource.toDataSource(app, uri)

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun postDelayedPlayPlaysAfterDelayAndStopAllStopsIt() {
        val uri = clip("a.mp3")
        helper.postDelayedPlay(uri, 1000)
        // At 999 ms no player exists yet. One more millisecond creates it with the clip's source
        // and starts it.
        idleFor(999)
        assertTrue(players.isEmpty())
        idleFor(1)
        assertEquals(source(uri), players.single().dataSource)
        assertEquals(State.STARTED, players.single().state)

        helper.stopAll()
        // stopAll leaves the playing player in its END state.
        assertEquals(State.END, players.single().state)
    }

    @Test
    fun newerCallReplacesWaitingPlayAndStopAllDropsIt() {
        val a = clip("a.mp3")
        val b = clip("b.mp3")
        helper.postDelayedPlay(a, 1000)
        // The 500 ms call replaces the waiting 1000 ms one, so after two seconds only b has
        // played.
        helper.postDelayedPlay(b, 500)
        idleFor(2000)
        assertEquals(listOf(source(b)), players.map { it.dataSource })

        helper.postDelayedPlay(a, 500)
        // stopAll also drops a play that is still waiting, so no second player appears.
        helper.stopAll()
        idleFor(1000)
        assertEquals(1, players.size)
    }

    @Test
    fun oneClipPlaysAtATimeAndAFinishedClipIsReleased() {
        helper.postDelayedPlay(clip("a.mp3"), 0)
        idleFor(10)
        helper.postDelayedPlay(clip("b.mp3"), 0)
        idleFor(10)
        // Starting b ends the player of a, so only one player is ever in STARTED.
        assertEquals(listOf(State.END, State.STARTED), players.map { it.state })

        // Running past the 60-second duration completes b, and its player is released.
        idleFor(60_000)
        assertEquals(State.END, players[1].state)
    }

    @Test
    fun clipThatCannotBePlayedLeavesNothingPlaying() {
        // No media info is registered for this path, so the shadow player cannot play it. Its
        // player still ends in END.
        helper.postDelayedPlay(Uri.parse(File(app.filesDir, "missing.mp3").absolutePath), 0)
        idleFor(10)
        assertEquals(State.END, players.single().state)
    }
}
