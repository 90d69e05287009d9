/*
 * Looks up the play-list fragment layout's RecyclerView once by id; inflate creates the root
 * detached, for the caller to attach.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.R

class FragmentPlayListBinding(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)

    companion object {
        fun inflate(inflater: LayoutInflater): FragmentPlayListBinding =
            FragmentPlayListBinding(inflater.inflate(R.layout.fragment_play_list, null, false))
    }
}
