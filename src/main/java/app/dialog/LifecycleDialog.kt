/*
 * Base AppCompat dialog tied to a FragmentActivity: each of the three constructors passes its
 * arguments to AppCompatDialog, then registers the dialog as a lifecycle observer of that
 * activity, and the ON_DESTROY callback dismisses it.
 */
package app.dialog

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

open class LifecycleDialog : AppCompatDialog, LifecycleObserver {

    constructor(context: FragmentActivity) : super(context) {
        registerLifecycle(context)
    }

    /**
     * Protected so subclasses can register with an activity themselves.
     */
    protected fun registerLifecycle(activity: FragmentActivity) {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroyed() {
        // dismiss does nothing on a dialog that is not showing, so this is harmless if it was
        // never shown.
        dismiss()
    }

    constructor(context: FragmentActivity, theme: Int) : super(context, theme) {
        registerLifecycle(context)
    }

    constructor(context: FragmentActivity, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context, cancelable, cancelListener
    ) {
        registerLifecycle(context)
    }


}
