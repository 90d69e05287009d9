/*
 * Plays one clip at a time and keeps the play mode in the default shared preferences.
 * postDelayedPlay posts a Runnable on AppManager's handler and keeps it in pending. When it runs,
 * play clears pending, releases any earlier player and prepares a new MediaPlayer, which releases
 * itself when it completes or fails. stopAll removes the waiting post and releases the player. The
 * one instance per process holds the application context.
 */
package app.overlay.control

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.preference.PreferenceManager
import manager.AppManager

/**
 * Plays the overlay's clips, one at a time, and keeps the play mode (0 default, 1 WeChat, 2 QQ,
 * 3 TIM) in the app's preferences.
 */
class PlayerHelper private constructor(private val context: Context) {

    @Suppress("DEPRECATION")
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val handler = AppManager.getInstance(context).handler()
    private var player: MediaPlayer? = null
    /**
     * The post still waiting on the handler, kept so a newer post or stopAll can remove it; null
     * once it has run or been dropped.
     */
    private var pending: Runnable? = null

    var playMode: Int
        get() = preferences.getInt(KEY_PLAY_MODE, 0)
        set(value) {
            preferences.edit().putInt(KEY_PLAY_MODE, value).apply()
        }

    /**
     * Plays uri after delayMillis; a newer call replaces a play still waiting.
     */
    fun postDelayedPlay(uri: Uri, delayMillis: Long) {
        pending?.let { handler.removeCallbacks(it) }
        val play = Runnable { play(uri) }
        pending = play
        handler.postDelayed(play, delayMillis)
    }

    private fun play(uri: Uri) {
        pending = null
        // Frees the previous clip's player first, so a new play cuts off the old one.
        release()
        try {
            MediaPlayer().also { player = it }.apply {
                setDataSource(context, uri)
                // Going through the helper's release also sets player to null.
                setOnCompletionListener { this@PlayerHelper.release() }
                // prepare loads the source synchronously, so start follows a ready player.
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A source that fails to open or prepare leaves no half-built player in player.
            release()
        }
    }

    private fun release() {
        player?.release()
        player = null
    }

    /**
     * Stops what plays and drops a play still waiting.
     */
    fun stopAll() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        release()
    }

    companion object {
        private const val KEY_PLAY_MODE = "play_mode"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PlayerHelper? = null

        fun getInstance(context: Context): PlayerHelper {
            return instance ?: synchronized(PlayerHelper::class.java) {
                // The second check inside the lock keeps two threads from building two instances;
                // only the application context is stored.
                instance ?: PlayerHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
