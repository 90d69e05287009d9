/*
 * Starts the app the way Android does and checks that MainActivity opens on ExplorerFragment with
 * its shortcut labels. It then renders the decor view to a PNG and writes the visible texts to a
 * file in target. NATIVE graphics mode makes draw produce real pixels.
 */
package com.evvator.vap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvator.vap.explorer.ExplorerFragment
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * Starts the app as Android does (the manifest's App, then MainActivity) and writes what the first
 * screen shows to target/start-screen.png and target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun appStartsOnTheExplorerShortcuts() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric builds the Application class named in the manifest, so this checks that the
        // manifest declares App.
        assertTrue(app is App)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted work, such as fragment transactions, before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_container)
        assertTrue(fragment is ExplorerFragment)

        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        // containsAll ignores order and any extra texts on the screen.
        assertTrue(texts.containsAll(listOf("音频", "压缩包", "下载", "本地存储")))

        // Width and height come from the layout pass that setup ran. They must be nonzero, or
        // createBitmap throws.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/start-screen.txt").writeText(texts.joinToString("\n"))
    }

    /**
     * Walks the tree depth first, parents before children, so the written text follows view order.
     * isShown also requires every ancestor to be visible.
     */
    private fun collectTexts(view: View, out: MutableList<String>) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
