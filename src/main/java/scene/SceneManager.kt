package scene

import android.view.ViewGroup

/**
 * A stack of scenes shown in one container view; the top scene is the one shown.
 */
interface SceneManager {
    /**
     * Holds the views of every scene in the stack.
     */
    val container: ViewGroup

    /**
     * The pushed scene becomes the top and only visible scene.
     */
    fun push(scene: BaseScene)

    fun popScene()
}
