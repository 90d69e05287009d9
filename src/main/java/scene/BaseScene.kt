package scene

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A page of a SceneManager with its own lifecycle: resumed while on top, created while covered,
 * destroyed once popped.
 */
abstract class BaseScene(val sceneManager: SceneManager) : LifecycleOwner {

    /**
     * Starts INITIALIZED; only moveTo changes it.
     */
    private val registry = LifecycleRegistry(this)

    /**
     * Null until createView is called.
     */
    var view: View? = null
        private set

    val context: Context
        get() = sceneManager.container.context

    override fun getLifecycle(): Lifecycle = registry

    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View

    fun sceneContainer(): ViewGroup = sceneManager.container

    /**
     * The view is inflated against the host container, which adds it.
     */
    fun createView(): View {
        return onCreateView(LayoutInflater.from(context), sceneContainer()).also { view = it }
    }

    /**
     * LifecycleRegistry passes through each state in between and notifies observers of every step.
     */
    fun moveTo(state: Lifecycle.State) {
        registry.currentState = state
    }

    /**
     * Starts an activity from the scene's context, which is not an activity.
     */
    fun launch(intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
