package explorer

import android.view.View

/**
 * 目录ViewHolder
 */
class DirectoryViewHolder(itemView: View) : ItemViewHolder(itemView)
