/*
 * Binds AudioSource items into rows. A touch-down on the handle asks the attached ItemTouchHelper
 * to drag that row. The action view forwards clicks to the inherited onClick listener. Binding
 * shows the uri as the name and the length as mm:ss.
 */
package playlist

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.recycler.BaseListAdapter
import app.recycler.SparseViewHolder
import com.evvator.vap.R
import com.evvator.vap.bean.AudioSource

/**
 * The clips of an album: name and length, a handle that starts a drag, and an action view that
 * reports clicks to the item click listener.
 */
class PlaylistAdapter : BaseListAdapter<AudioSource>() {

    /**
     * Stays null until setItemTouchHelper is called; until then, handle touches start no drag.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_playlist_audio

    @SuppressLint("ClickableViewAccessibility")
    override fun createViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder {
        val holder = SparseViewHolder(itemView)
        holder.setOnClickListener(R.id.action, onClick)
        holder.setOnTouchListener(R.id.handle) { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                itemTouchHelper?.startDrag(holder)
            }
            // Returning false leaves the touch unconsumed, so the handle's other touch handling
            // still runs.
            false
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        // Milliseconds to whole seconds: 83500 gives 83, shown as 01:23. Minutes are not capped,
        // so one hour shows as 60:00.
        val seconds = item.duration / 1000
        (holder as SparseViewHolder)
            .setText(R.id.name, item.uri)
            .setText(R.id.desc, String.format("%02d:%02d", seconds / 60, seconds % 60))
    }
}
