/*
 * Manages two overlay windows drawn over other apps: a draggable bubble and a fixed-size panel
 * that tapping the bubble opens. onAppBackground shows the bubble, a tap swaps it for the panel,
 * and onAppForeground removes both. The bubble's place lives in the shared bubbleParams and is
 * saved per orientation in an OrientationPointStore, so drags and rotations change those params
 * before updateViewLayout. It also hands the overlay views the app-wide view models and
 * preferences. The one instance per process holds the application context.
 */
package com.evvator.vap

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.Point
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import app.playlist.AppViewModelOwner
import app.playlist.PlaylistViewModel
import com.evvator.vap.overlay.AudioListOverlayView
import com.evvator.vap.overlay.BubbleOverlayView
import geo.orientation.OrientationPointStore
import keyvalue.DataStoreFactory

/**
 * The overlay windows over other apps: the bubble while the app is in the background, and the
 * panel that a tap on the bubble opens in its place.
 */
class BubbleWindowManager private constructor(private val context: Context) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val pointStore = OrientationPointStore(DataStoreFactory.defaultFactory().createStore(context, "bubble"))
    /**
     * View models come from the app-wide owner, so the overlay shares them with the activities.
     */
    private val viewModelProvider = ViewModelProvider(AppViewModelOwner.instanceFor(App.application))

    private var bubble: BubbleOverlayView? = null
    private var panel: AudioListOverlayView? = null
    /**
     * One params object serves every add and update of the bubble, so its x and y carry the
     * current place between calls.
     */
    private val bubbleParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

    fun context(): Context = context

    @Suppress("DEPRECATION")
    fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun albumModel(): MainViewModel = viewModelProvider.get(MainViewModel::class.java)

    fun playlistModel(): PlaylistViewModel = viewModelProvider.get(PlaylistViewModel::class.java)

    fun onAppForeground() {
        closePanel()
        removeBubble()
    }

    fun onAppBackground() {
        showBubble()
    }

    /**
     * Does nothing while no bubble is shown; otherwise the place saved for the new orientation
     * replaces the current one.
     */
    fun onOrientationChanged(orientation: Int) {
        val view = bubble ?: return
        moveTo(pointStore.loadPoint(orientation))
        windowManager.updateViewLayout(view, bubbleParams)
    }

    /**
     * Moves the bubble by the drag and keeps its place for the orientation.
     */
    fun updatePosition(orientation: Int, dx: Int, dy: Int) {
        val view = bubble ?: return
        // dx and dy add to the current place; with TOP or START gravity, x and y are offsets from
        // the top-left corner.
        bubbleParams.x += dx
        bubbleParams.y += dy
        windowManager.updateViewLayout(view, bubbleParams)
        // Saved after each move, so a rotation and return finds the last dragged place.
        pointStore.savePoint(orientation, bubbleParams.x, bubbleParams.y)
    }

    /**
     * Needs the user's leave to draw over other apps.
     */
    fun showBubble() {
        // A second call adds no second window, and without the draw-over-apps permission nothing
        // is shown.
        if (bubble != null || !Settings.canDrawOverlays(context)) return
        val orientation = context.resources.configuration.orientation
        moveTo(pointStore.loadPoint(orientation))
        val view = BubbleOverlayView(context)
        view.setOnClickListener { openPanel() }
        windowManager.addView(view, bubbleParams)
        bubble = view
    }

    private fun removeBubble() {
        bubble?.let { windowManager.removeView(it) }
        bubble = null
    }

    private fun openPanel() {
        if (panel != null) return
        // The bubble is taken away while the panel is open; closePanel does not add it back.
        removeBubble()
        val view = AudioListOverlayView(context)
        val density = context.resources.displayMetrics.density
        // 300 by 420 dp, e.g. 900 by 1260 px at density 3.
        val params = overlayParams((300 * density).toInt(), (420 * density).toInt())
        // Clearing FLAG_NOT_FOCUSABLE lets the panel take focus and key input, unlike the bubble.
        params.flags = 0
        params.gravity = Gravity.CENTER
        windowManager.addView(view, params)
        panel = view
    }

    fun closePanel() {
        panel?.let { windowManager.removeView(it) }
        panel = null
    }

    /**
     * No kept place yet (-1) puts the bubble at the left edge, a third down the screen.
     */
    private fun moveTo(point: Point) {
        // With no saved point (-1, -1) on a screen 2400 px high, this gives (0, 800).
        bubbleParams.x = if (point.x < 0) 0 else point.x
        bubbleParams.y = if (point.y < 0) context.resources.displayMetrics.heightPixels / 3 else point.y
    }

    /**
     * TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; FLAG_NOT_FOCUSABLE keeps key
     * input with the window behind.
     */
    private fun overlayParams(width: Int, height: Int): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            width,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BubbleWindowManager? = null

        fun getInstance(context: Context): BubbleWindowManager {
            return instance ?: synchronized(BubbleWindowManager::class.java) {
                // The second check inside the lock keeps two threads from building two instances.
                instance ?: BubbleWindowManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
