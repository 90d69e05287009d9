/*
 * Robolectric tests of the overlay's play-mode picker, driven through OverlayRig. Tapping the
 * panel title opens a list of modes with a check on the current one. Confirming stores the chosen
 * mode in PlayerHelper.playMode (0, 1 and 2 for the first three rows), and dismissing changes
 * nothing. The 微信 mode is stored only after a scan of Android/data through the fake Docs provider
 * succeeds. Without a folder grant, confirming opens MainActivity, whose tree picker takes the
 * grant. OverlayRig.freshProcess before each test stands in for a fresh process start.
 */
package app.overlay

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.overlay.control.PlayerHelper
import app.playlist.AppViewModelOwner
import com.evvator.vap.BubbleWindowManager
import com.evvator.vap.MainActivity
import com.evvator.vap.MainViewModel
import com.evvator.vap.OverlayRig
import com.evvator.vap.OverlayRig.app
import com.evvator.vap.OverlayRig.bubble
import com.evvator.vap.OverlayRig.click
import com.evvator.vap.OverlayRig.openPanel
import com.evvator.vap.OverlayRig.panel
import com.evvator.vap.OverlayRig.waitFor
import com.evvator.vap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import storage.StorageAccessHelper

@RunWith(RobolectricTestRunner::class)
class PlayModeTest {

    @Before
    fun setUp() {
        OverlayRig.freshProcess()
    }

    private fun title(panel: View) = panel.findViewById<TextView>(R.id.tvTitle).text.toString()

    private fun modeRows(panel: View): List<ViewGroup> =
        panel.findViewById<RecyclerView>(R.id.play_mode_recycler).let { list -> (0 until list.childCount).map { list.getChildAt(it) as ViewGroup } }

    private fun name(row: View) = row.findViewById<TextView>(R.id.name).text.toString()

    /**
     * A row counts as checked when its check ImageView holds a drawable.
     */
    private fun checked(panel: View) = modeRows(panel).filter { it.findViewById<ImageView>(R.id.check).drawable != null }.map(::name)

    private fun choose(panel: View, mode: String) = click(modeRows(panel).first { name(it) == mode })

    /**
     * The progress view exists only while the panel waits on a scan.
     */
    private fun loading(panel: View) = panel.findViewById<View>(R.id.iv_progress) != null

    @Test
    fun confirmingQqStoresModeKeptAcrossRestartAndBothScenesReadItBack() {
        val panel = openPanel()
        assertEquals("默认(不延迟)", title(panel))
        click(panel.findViewById(R.id.tvTitle))
        // The list names the four modes in order; only the default row is checked at first.
        assertEquals(listOf("默认（外放）", "微信", "QQ", "TIM"), modeRows(panel).map(::name))
        assertEquals(listOf("默认（外放）"), checked(panel))
        choose(panel, "QQ")
        assertEquals(listOf("QQ"), checked(panel))

        // Confirming closes the list and puts the chosen mode's name in the title.
        click(panel.findViewById(R.id.enter_button))
        assertNull(panel.findViewById(R.id.play_mode_recycler))
        assertEquals("QQ", title(panel))

        click(panel.findViewById(R.id.btnExit))
        // A second freshProcess after exiting checks that mode 2 outlives a restart and that a
        // reopened panel shows it in both the title and the list.
        OverlayRig.freshProcess()
        assertEquals(2, PlayerHelper.getInstance(app).playMode)
        val reopened = openPanel()
        assertEquals("QQ", title(reopened))
        click(reopened.findViewById(R.id.tvTitle))
        assertEquals(listOf("QQ"), checked(reopened))
    }

    @Test
    fun cancelTitleAndBackReturnWithoutChange() {
        val panel = openPanel()
        // Each dismiss control is tried in turn after choosing TIM. Every one must close the list,
        // show the title again and leave mode 0 with the default title.
        for (button in listOf(R.id.cancel_button, R.id.title_text, R.id.nav_back_button)) {
            click(panel.findViewById(R.id.tvTitle))
            choose(panel, "TIM")
            click(panel.findViewById(button))
            assertNull(panel.findViewById(R.id.play_mode_recycler))
            assertTrue(panel.findViewById<View>(R.id.tvTitle).isShown)
            assertEquals(0, PlayerHelper.getInstance(app).playMode)
            assertEquals("默认(不延迟)", title(panel))
        }
    }

    @Test
    fun albumPageTitleNamesModeAndDelay() {
        // The title reads the delay_play preference from this store as a string of seconds.
        val preferences = BubbleWindowManager.getInstance(app).preferences()
        OverlayRig.appInBackground()
        // Mode 0 adds the delay to its title: "0" gives the no-delay text and "1.5" gives the
        // 1.5-second text. Modes 1 and 2 show only their name, whatever the delay.
        for ((mode, delay, expected) in listOf(
            Triple(0, "0", "默认(不延迟)"), Triple(0, "1.5", "默认(延迟1.5秒)"), Triple(1, "0", "微信"), Triple(2, "0", "QQ"),
        )) {
            PlayerHelper.getInstance(app).playMode = mode
            preferences.edit().putString("delay_play", delay).apply()
            // With the app in the background, tapping the bubble opens the panel; btnHide closes
            // it before the next case.
            OverlayRig.tap(bubble()!!)
            assertEquals(expected, title(panel()!!))
            click(panel()!!.findViewById(R.id.btnHide))
        }
    }

    @Test
    fun wechatIsStoredOnlyWhenScanFindsAnAccountWithVoiceFolder() {
        val docs = Robolectric.setupContentProvider(Docs::class.java, StorageAccessHelper.EXTERNAL_STORAGE_AUTHORITY)
        // Grants read access to the tree uri, so StorageAccessHelper finds a persisted permission
        // and scans instead of cancelling.
        app.contentResolver.takePersistableUriPermission(StorageAccessHelper.getInstance(app).treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val microMsg = "primary:Android/data/com.tencent.mm/MicroMsg"
        val account = "0123456789abcdef0123456789abcdef"
        // The account folder first holds voice2 as a file, not a folder. A voice2 folder under the
        // other child, xlog, does not make the scan pass.
        docs.children[microMsg] = listOf(account to true, "xlog" to true)
        docs.children["$microMsg/$account"] = listOf("image2" to true, "voice2" to false)
        docs.children["$microMsg/xlog"] = listOf("voice2" to true)
        val panel = openPanel()
        click(panel.findViewById(R.id.tvTitle))
        choose(panel, "微信")

        // The first scan fails, so the mode stays 0 and the list stays open for another try.
        confirmWhileScanWaits(panel, docs)
        assertEquals(0, PlayerHelper.getInstance(app).playMode)
        assertNotNull(panel.findViewById(R.id.play_mode_recycler))

        // With voice2 now a folder, the same confirm stores mode 1 and closes the list.
        docs.children["$microMsg/$account"] = listOf("image2" to true, "voice2" to true)
        confirmWhileScanWaits(panel, docs)
        assertNull(panel.findViewById(R.id.play_mode_recycler))
        assertEquals(1, PlayerHelper.getInstance(app).playMode)
        assertEquals("微信", title(panel))
    }

    @Test
    fun openingTheAppWhileTheScanRunsClosesThePanelAndDropsTheChoice() {
        val docs = Robolectric.setupContentProvider(Docs::class.java, StorageAccessHelper.EXTERNAL_STORAGE_AUTHORITY)
        app.contentResolver.takePersistableUriPermission(StorageAccessHelper.getInstance(app).treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        docs.children["primary:Android/data/com.tencent.mm/MicroMsg"] = listOf("0123456789abcdef0123456789abcdef" to true)
        docs.children["primary:Android/data/com.tencent.mm/MicroMsg/0123456789abcdef0123456789abcdef"] = listOf("voice2" to true)
        val panel = openPanel()
        click(panel.findViewById(R.id.tvTitle))
        choose(panel, "微信")
        // The gate holds the provider's query, so MainActivity is started while the scan is still
        // waiting.
        val gate = CountDownLatch(1).also { docs.gate = it }
        panel.findViewById<View>(R.id.enter_button).performClick()

        // Starting MainActivity closes the panel at once. After the gate opens, the finished scan
        // must not store the chosen mode.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(OverlayRig.panel())
        gate.countDown()
        waitFor { !loading(panel) }
        OverlayRig.settle()
        assertEquals(0, PlayerHelper.getInstance(app).playMode)
    }

    /**
     * performClick is called directly so the test can see the spinner while the query is held by
     * the gate. The gate is then opened, and the test waits until the spinner goes away.
     */
    private fun confirmWhileScanWaits(panel: View, docs: Docs) {
        val gate = CountDownLatch(1).also { docs.gate = it }
        panel.findViewById<View>(R.id.enter_button).performClick()
        assertTrue(loading(panel))
        gate.countDown()
        waitFor { !loading(panel) }
    }

    @Test
    fun refusedFolderAccessOpensTheAppWhosePickerTakesTheGrantThatWechatThenPasses() {
        val docs = Robolectric.setupContentProvider(Docs::class.java, StorageAccessHelper.EXTERNAL_STORAGE_AUTHORITY)
        // No permission is taken here, so confirming runs the cancel path without reading these
        // folders.
        docs.children["primary:Android/data/com.tencent.mm/MicroMsg"] = listOf("0123456789abcdef0123456789abcdef" to true)
        docs.children["primary:Android/data/com.tencent.mm/MicroMsg/0123456789abcdef0123456789abcdef"] = listOf("voice2" to true)
        val panel = openPanel()
        click(panel.findViewById(R.id.tvTitle))
        choose(panel, "微信")
        // Clears earlier starts, so the next started activity is the one opened by confirming.
        shadowOf(app).clearNextStartedActivities()
        panel.findViewById<View>(R.id.enter_button).performClick()
        waitFor { !loading(panel) }
        OverlayRig.settle()

        val model = ViewModelProvider(AppViewModelOwner.getInstance()).get(MainViewModel::class.java)
        // Cancelling marks the shared MainViewModel as exporting, opens MainActivity and shows the
        // no-access toast. No mode is stored, either in PlayerHelper or under play_mode in the
        // default preferences.
        assertEquals(true, model.exporting.value)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("未授予存储访问权限，请打开App授权", ShadowToast.getTextOfLatestToast())
        assertEquals(0, PlayerHelper.getInstance(app).playMode)
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("play_mode", 0))

        // The new activity starts the tree picker with the Android/data tree as its initial uri.
        // Returning that uri persists it as the only grant and clears exporting.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        val picker = shadowOf(launcher.get()).nextStartedActivityForResult
        val treeUri = StorageAccessHelper.getInstance(app).treeUri
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        assertEquals(treeUri, picker.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        shadowOf(launcher.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(treeUri))
        assertEquals(listOf(treeUri), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertEquals(false, model.exporting.value)

        // Takes the activity out of the foreground before the panel is opened again.
        launcher.pause().stop()
        val again = openPanel()
        click(again.findViewById(R.id.tvTitle))
        choose(again, "微信")
        click(again.findViewById(R.id.enter_button))
        // With the grant in place the scan passes; the test polls until mode 1 is stored.
        waitFor { PlayerHelper.getInstance(app).playMode == 1 }
    }

    /** Android/data as the external storage documents provider lists it: document id -> children. */
    class Docs : ContentProvider() {
        /**
         * Keyed by parent document id; each child is a name and whether it is a folder.
         */
        val children = HashMap<String, List<Pair<String, Boolean>>>()
        var gate: CountDownLatch? = null

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // When a gate is set, each query waits for it for at most five seconds before
            // answering. With no gate, it answers at once.
            gate?.await(5, TimeUnit.SECONDS)
            val parent = DocumentsContract.getDocumentId(uri)
            // Callers must pass a projection; the cursor's columns follow its order.
            val columns = projection!!
            return MatrixCursor(columns).apply {
                // An unknown parent yields an empty cursor. Child ids are "parent/name", so
                // listing deeper folders uses the keys above. Folders get the directory mime type
                // and files audio/amr; any other column gets 0L.
                children[parent].orEmpty().forEach { (name, dir) ->
                    addRow(columns.map {
                        when (it) {
                            Document.COLUMN_DOCUMENT_ID -> "$parent/$name"
                            Document.COLUMN_DISPLAY_NAME -> name
                            Document.COLUMN_MIME_TYPE -> if (dir) Document.MIME_TYPE_DIR else "audio/amr"
                            else -> 0L
                        }
                    })
                }
            }
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
