/*
 * Shows a progress dialog, styled with R.style.AppProgressDialog, whose title text view follows
 * both setTitle overloads; LifecycleDialog dismisses it when the owning activity is destroyed.
 */
package app.dialog

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evvator.vap.R

class AppProgressDialog(context: FragmentActivity) : LifecycleDialog(context, R.style.AppProgressDialog) {

    lateinit var tvTitle: TextView

    init {
        setContentView(R.layout.dialog_app_progress)
        initViews()
    }

    private fun initViews() {
        // The !! makes construction fail at once if the layout has no view with this id.
        tvTitle = findViewById(R.id.title)!!
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        tvTitle.text = title
    }

    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        tvTitle.setText(titleId)
    }
}
