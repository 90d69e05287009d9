/*
 * Holds the add-album screen's toolbar, name, author and description fields and icon, each looked
 * up by id once. inflate creates the root without a parent, so the caller must set it as content.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.evvator.vap.R

class ActivityAddAlbumBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val etName: EditText = root.findViewById(R.id.etName)
    val etAuthor: EditText = root.findViewById(R.id.etAuthor)
    val etDesc: EditText = root.findViewById(R.id.etDesc)
    val ivIcon: ImageView = root.findViewById(R.id.ivIcon)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAddAlbumBinding =
            ActivityAddAlbumBinding(inflater.inflate(R.layout.activity_add_album, null, false))
    }
}
