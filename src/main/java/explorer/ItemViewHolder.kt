/*
 * Holds the icon, name, description and checkbox views of one list row. Both row layouts need
 * views with these ids, because the lookups run in the constructor.
 */
package explorer

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.explorer.R

open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView: ImageView = itemView.findViewById(R.id.ico)
    val nameView: TextView = itemView.findViewById(R.id.name)
    val descView: TextView = itemView.findViewById(R.id.desc)

    val checkBox: CheckBox = itemView.findViewById(R.id.check)
}
