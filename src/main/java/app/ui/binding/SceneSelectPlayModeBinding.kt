/*
 * Holds the views of the play-mode selection scene: back button, title, cancel and enter buttons
 * and the mode list, each found by id. bind wraps a view that is already inflated and does no
 * inflating itself.
 */
package app.ui.binding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.R

class SceneSelectPlayModeBinding(val root: View) {
    val navBackButton: ImageView = root.findViewById(R.id.nav_back_button)
    val titleText: TextView = root.findViewById(R.id.title_text)
    val cancelButton: Button = root.findViewById(R.id.cancel_button)
    val enterButton: Button = root.findViewById(R.id.enter_button)
    val playModeRecycler: RecyclerView = root.findViewById(R.id.play_mode_recycler)

    companion object {
        fun bind(view: View): SceneSelectPlayModeBinding = SceneSelectPlayModeBinding(view)
    }
}
