/*
 * Holds the views of the play-audio dialog layout, each looked up by id once when built from its
 * root. inflate creates the root with no parent, so the caller must attach it, for example as a
 * dialog's content.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.evvator.vap.R

class DialogPlayAudioBinding(val root: View) {
    val title: TextView = root.findViewById(R.id.title)
    val duration: TextView = root.findViewById(R.id.duration)
    val audioProgress: SeekBar = root.findViewById(R.id.audio_progress)
    val btnPlay: Button = root.findViewById(R.id.btn_play)
    val btnCancel: Button = root.findViewById(R.id.btn_cancel)

    companion object {
        fun inflate(inflater: LayoutInflater): DialogPlayAudioBinding =
            DialogPlayAudioBinding(inflater.inflate(R.layout.dialog_play_audio, null, false))
    }
}
