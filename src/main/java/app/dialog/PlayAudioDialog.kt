/*
 * Plays one audio Uri in a dialog with a play/pause button, a cancel button, a progress bar and an
 * mm:ss/mm:ss label. Construction inflates the binding, wires the buttons and a dismiss listener,
 * then starts playback at once. A coroutine on a Main-bound scope polls the MediaPlayer every 100
 * ms and feeds updateProgressUi, which also stores the duration field. Any dismissal, from the
 * cancel button or the activity's destruction, stops playback, cancels the scope and releases the
 * player.
 */
package app.dialog

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.ui.binding.DialogPlayAudioBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import toast.ToastHelper

class PlayAudioDialog(
    activity: FragmentActivity,
    title: String,
    private val uri: Uri,
) : LifecycleDialog(activity) {

    /**
     * Length in milliseconds; 0 until prepare succeeds, then overwritten by every updateProgressUi
     * call.
     */
    private var duration = 0
    private val binding by lazy {
        DialogPlayAudioBinding.inflate(layoutInflater)
    }
    /**
     * Inside apply, this.duration is the MediaPlayer's length, so on completion the UI jumps to
     * full length, e.g. 65000 ms shows 01:05/01:05.
     */
    private val player by lazy {
        MediaPlayer().apply {
            setOnCompletionListener { _ ->
                updateProgressUi(this.duration, this.duration)
            }
        }
    }
    /**
     * Bound to Main so view updates and player reads run on the main thread; cancelled in
     * releasePlayer.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var playbackJob: Job? = null

    init {
        setContentView(binding.root)
        setTitle(title)
        initListeners(title)

        // Runs on every dismissal, including the lifecycle-driven one, so the player is always
        // stopped before release.
        setOnDismissListener {
            stopPlayback()
            releasePlayer()
        }

        // Needs the binding already set as content, because it updates the progress views.
        startPlayback()
    }

    private fun startPlayback() {
        try {
            if (player.isPlaying) {
                player.stop()
            }
            player.apply {
                // reset returns the player to idle so setDataSource is allowed even after earlier
                // use; prepare is synchronous and blocks the main thread until the source is
                // ready.
                reset()
                setDataSource(context, uri)
                prepare()
            }
            duration = player.duration
            updateProgressUi(0, duration)
            // Cancelling the previous poller leaves only one loop updating the UI.
            playbackJob?.cancel()
            // Refresh the progress every 100 ms while the audio is playing
            playbackJob = scope.launch {
                // Runs the loop off the main thread and switches back to Main to read the player,
                // which is released there, and to touch views.
                withContext(Dispatchers.Default) {
                    // isActive turns false once scope.cancel() runs, ending the loop.
                    while (isActive) {
                        withContext(Dispatchers.Main) {
                            if (player.isPlaying) {
                                updateProgressUi(player.currentPosition, duration)
                            }
                        }
                        delay(100)
                    }
                }
            }
            // Starts after the poller is launched; any failure above, such as an unreadable Uri,
            // is caught and shown as a toast.
            player.start()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastHelper.show("播放失败")
        }
    }

    private fun stopPlayback() {
        try {
            if (player.isPlaying) {
                player.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun pausePlayback() {
        try {
            if (player.isPlaying) {
                player.pause()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @return 是否是播放状态
     */
    private fun togglePlayback(): Boolean {
        // Stays false when start throws, so the button then shows the play label.
        var isPlaying = false
        try {
            if (player.isPlaying) {
                player.pause()
            } else {
                player.start()
                isPlaying = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isPlaying
    }

    private fun updateProgressUi(progress: Int, duration: Int) {
        Log.d("Test", "progress: $progress, duration: $duration")
        // Overwrites the field with the value passed in, which lets the completion listener's call
        // refresh it too.
        this.duration = duration
        binding.apply {
            // Here this.duration is the binding's label view, not the field; minutes are not
            // wrapped at 60, e.g. 3723000 ms shows 62:03.
            this.duration.text = String.format(
                "%02d:%02d/%02d:%02d",
                progress / 60_000,
                progress / 1000 % 60,
                duration / 60_000,
                duration / 1000 % 60
            )
            // Both max and progress are in milliseconds.
            audioProgress.max = duration
            audioProgress.progress = progress
        }
    }

    private fun releasePlayer() {
        // Cancels the polling coroutine before release so it cannot read a released player.
        scope.cancel()
        try {
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initListeners(title: String) {
        binding.apply {
            binding.title.text = title
            btnPlay.setOnClickListener {
                // The label follows the toggle result: the pause text while playing, the play text
                // otherwise.
                btnPlay.text = if (togglePlayback()) {
                    "暂停"
                } else {
                    "播放"
                }
            }
            btnCancel.setOnClickListener {
                dismiss()
            }
        }
    }

}
