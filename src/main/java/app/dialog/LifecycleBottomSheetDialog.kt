/*
 * Bottom sheet dialog that registers itself as an observer of the given activity's lifecycle when
 * it is built.
 */
package app.dialog

import androidx.activity.ComponentActivity
import androidx.annotation.StyleRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.material.bottomsheet.BottomSheetDialog

class LifecycleBottomSheetDialog(
    context: ComponentActivity,
    @StyleRes theme: Int,
) : BottomSheetDialog(context, theme), LifecycleObserver {

    init {
        context.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroyed() {
        // Dismissing on ON_DESTROY keeps a showing sheet from leaking its window once the activity
        // is gone.
        dismiss()
    }
}
