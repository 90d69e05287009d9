/*
 * Holds the explorer layout's shortcut and top lists. inflate always inflates detached, then adds
 * the root to parent itself when attachToParent is true; a null parent leaves it unattached.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.R

class FragmentExplorerBinding(val root: View) {
    val shortcutList: RecyclerView = root.findViewById(R.id.shortcut_list)
    val topList: RecyclerView = root.findViewById(R.id.top_list)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentExplorerBinding {
            val root = inflater.inflate(R.layout.fragment_explorer, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentExplorerBinding(root)
        }
    }
}
