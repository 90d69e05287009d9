/*
 * Keeps scenes in a list whose last element is the shown one. Push hides the old top and moves it
 * to CREATED, then adds, inflates and resumes the new scene. Pop destroys and removes the top,
 * then shows and resumes the one below. Detaching the container from its window destroys every
 * scene and empties the list.
 */
package scenehost

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import scene.BaseScene
import scene.SceneManager

/**
 * Shows scenes in a container view; when the container leaves its window every scene is destroyed.
 */
class SceneHost(override val container: ViewGroup) : SceneManager {

    private val scenes = ArrayList<BaseScene>()

    init {
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // Reversed so that the top scene is destroyed first and the root scene last.
                scenes.asReversed().forEach { it.moveTo(Lifecycle.State.DESTROYED) }
                scenes.clear()
            }
        })
    }

    fun addScene(scene: BaseScene) {
        push(scene)
    }

    override fun push(scene: BaseScene) {
        scenes.lastOrNull()?.let {
            it.view?.visibility = View.GONE
            it.moveTo(Lifecycle.State.CREATED)
        }
        scenes.add(scene)
        container.addView(scene.createView())
        scene.moveTo(Lifecycle.State.RESUMED)
    }

    /**
     * The last scene stays.
     */
    override fun popScene() {
        // Also covers an empty list, where removeAt would throw.
        if (scenes.size < 2) return
        val top = scenes.removeAt(scenes.size - 1)
        top.moveTo(Lifecycle.State.DESTROYED)
        container.removeView(top.view)
        val scene = scenes.last()
        scene.view?.visibility = View.VISIBLE
        scene.moveTo(Lifecycle.State.RESUMED)
    }
}
