package com.evvator.vap

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.overlay.control.PlayerHelper
import app.playlist.AppViewModelOwner
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.bean.toUri
import com.evvator.vap.overlay.AudioListOverlayView
import com.evvator.vap.overlay.BubbleOverlayView
import com.evvator.vap.ui.AlbumStore
import core.CoreModule
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import setup.AppSetup
import storage.StorageAccessHelper

/**
 * Drives the overlay as a user would: the app goes to the background, the bubble is tapped, rows
 * and buttons of the panel are clicked.
 */
object OverlayRig {

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric gives each test a new App but keeps the process-wide singletons: start them again
     * from this test's App as a new process would, and allow drawing over other apps. The start-up
     * upgrade has made the default album on return.
     */
    fun freshProcess() {
        // Nulling these static holders makes the next getInstance or obtain build a new object
        // from this test's App instead of handing back one made in an earlier test.
        listOf(
            BubbleWindowManager::class.java to "instance",
            PlayerHelper::class.java to "instance",
            StorageAccessHelper::class.java to "instance",
            AppViewModelOwner::class.java to "sharedStore",
            AlbumStore::class.java to "_instance",
        ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        // The foreground counter sits on the tracker instance, which is not nulled with the
        // others, so a count left by earlier activities is reset by hand.
        ForegroundTracker::class.java.getDeclaredField("startedCount")
            .apply { isAccessible = true }.setInt(ForegroundTracker.getInstance(), 0)
        // Set-up runs before the first getInstance below, so the rebuilt singletons start from an
        // initialised App.
        AppSetup.install(app)
        CoreModule.init(app)
        val model = BubbleWindowManager.getInstance(app).albumModel()
        ShadowSettings.setCanDrawOverlays(true)
        // Waits for the default album instead of idling a fixed time, as it appears only once the
        // start-up upgrade has run.
        waitFor { model.albums.value.orEmpty().any { it.name == "我的语音包" } }
    }

    fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    fun bubble(): BubbleOverlayView? = windows().filterIsInstance<BubbleOverlayView>().singleOrNull()

    fun panel(): AudioListOverlayView? = windows().filterIsInstance<AudioListOverlayView>().singleOrNull()

    fun place(view: View): Pair<Int, Int> = (view.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

    fun settle() {
        // Five 20 ms steps, 100 ms in all, so posted work that posts further work also runs.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** Idles the main looper until the condition holds, at most 5 s. */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, while looper time moves only through idleFor; the sleep
        // gives background threads time to finish what the condition waits on.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Starts MainActivity and sends the app to the background. */
    fun appInBackground(): ActivityController<MainActivity> {
        // setup() runs create, start and resume; pause and stop then make the app look as if it
        // has left the screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause().stop()
        settle()
        return controller
    }

    /**
     * Down time and event time are both now; x and y are in the view's own coordinates.
     */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun tap(view: View) {
        // Down and up at one point with no move in between, so the view reads a tap and not a
        // drag.
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
        settle()
    }

    fun drag(view: View, dx: Int, dy: Int) {
        // One move of exactly dx, dy from a fixed start; the drag test expects the bubble to move
        // by the same amount, e.g. 50, 30.
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
        touch(view, MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
        settle()
    }

    /** Sends the app to the background and taps the bubble. */
    fun openPanel(): AudioListOverlayView {
        appInBackground()
        tap(bubble()!!)
        return panel()!!
    }

    /** An album made as the app makes one, with clips the media player knows. */
    fun createAlbum(name: String, vararg clips: String) {
        val model = BubbleWindowManager.getInstance(app).albumModel()
        // Every clip gets a 60 s length; the JSON is written before addAlbum, so the album is
        // already stored when the model sees it.
        val playlist = Playlist(model.nextId(), name, list = clips.map { AudioSource(it, 60_000) })
        AlbumStore.obtain(app).writePlaylistJson(playlist)
        model.addAlbum(playlist)
        waitFor { model.albums.value.orEmpty().any { it.name == name } }
        playlist.list!!.forEach {
            // Registers each clip's URI with the shadow player: 60 000 ms long, prepared after 0
            // ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it.toUri(app, name)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
    }

    fun clipUri(album: String, clip: String) = AudioSource(clip, 0).toUri(app, album)

    fun <T : View> all(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        // Depth-first, with the root before its children, so results come in layout order.
        if (type.isInstance(root)) found.add(type.cast(root)!!)
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(all(root.getChildAt(i), type))
        return found
    }

    /** The albums page (0) or the clips page (1) of the panel. */
    fun page(panel: View, index: Int): RecyclerView =
        all(panel, RecyclerView::class.java).filter { it.id == R.id.recyclerview }
            .first { (it.parent.parent is RecyclerView) == (index == 1) }

    fun rows(list: RecyclerView): List<TextView> =
        (0 until list.childCount).map { list.getChildAt(it) as TextView }

    fun row(list: RecyclerView, text: String): TextView = rows(list).first { it.text == text }

    fun click(view: View) {
        view.performClick()
        settle()
    }
}
