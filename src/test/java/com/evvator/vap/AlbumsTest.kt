/*
 * Drives the album screens under Robolectric and checks each outcome in three places: the album
 * folders with their playlist.json under the AlbumStore directory, MainViewModel.albums, and the
 * repository's stored album list. makeAlbum seeds a stored album, and openAlbum shows its detail
 * fragment inside MainActivity. gesture and touch synthesize MotionEvents for drags and swipes.
 * vm.busy is set true before a drag or swipe is expected to change the list; with it false, those
 * gestures leave the list as it was. waitUntil polls for results that arrive after looper tasks or
 * other threads have run.
 */
package com.evvator.vap

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppProgressDialog
import app.dialog.PlayAudioDialog
import app.playlist.AppViewModelOwner
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.bean.toUri
import com.evvator.vap.explorer.ExplorerFragment
import com.evvator.vap.ui.AddAlbumActivity
import com.evvator.vap.ui.AlbumStore
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The album jobs, each from its start: the edit screen, the detail screen in MainActivity, its dialogs. */
@RunWith(RobolectricTestRunner::class)
class AlbumsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved through the app-wide owner, so the tests read the same albums LiveData into which
     * the screens post their changes.
     */
    private val vm get() = ViewModelProvider(AppViewModelOwner.instanceFor(app)).get(MainViewModel::class.java)
    /**
     * Each album is a folder here, named after the album and holding playlist.json and the track
     * files.
     */
    private val albumsDir get() = AlbumStore.obtain(app).albumsDir

    /**
     * Advances the paused main looper by ms and runs every task that falls due. With 0, it runs
     * only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Makes up to 100 rounds of looper idling and a 50 ms sleep, so it gives up after roughly 5 s
     * of wall time. It returns false rather than throwing, so callers wrap it in assertTrue.
     */
    private fun waitUntil(cond: () -> Boolean): Boolean {
        repeat(100) {
            idle()
            // A file read while it is being rewritten may be empty for a moment.
            if (runCatching(cond).getOrDefault(false)) return true
            // The sleep gives work on other threads time to progress between checks.
            Thread.sleep(50)
        }
        return false
    }

    /** A postValue dropped with the looper leaves the app-wide LiveData unable to post again. */
    @After
    fun runQueuedPosts() {
        idle()
    }

    /**
     * Throws while the file is missing or unreadable, which is why waitUntil treats a throwing
     * condition as false.
     */
    private fun readJson(name: String): Playlist =
        Gson().fromJson(File(albumsDir, "$name/playlist.json").readText(), Playlist::class.java)

    /**
     * Null both when readAlbums gives null and when no stored album has this id.
     */
    private fun stored(id: Long) = vm.repository.readAlbums()?.firstOrNull { it.id == id }

    /** An album with the given track files, stored and in MainViewModel.albums. */
    private fun makeAlbum(vararg tracks: String): Playlist {
        val id = vm.nextId()
        // The name is a fixed prefix plus the id, so each album gets its own folder. Every track
        // claims 5000 ms, which the detail rows show as 00:05.
        val playlist = Playlist(id, "专辑$id", "描述", "作者", null, tracks.map { AudioSource(it, 5000) })
        // Each track file holds its own name as content, and its album folder is created first.
        tracks.forEach { File(albumsDir, "${playlist.name}/$it").apply { parentFile!!.mkdirs() }.writeText(it) }
        AlbumStore.obtain(app).writePlaylistJson(playlist)
        vm.addAlbum(playlist)
        // The album reaches albums asynchronously, so the wait keeps later steps from racing it.
        assertTrue(waitUntil { vm.albums.value?.any { it.id == id } == true })
        return playlist
    }

    /**
     * With no playlist the screen starts empty for a new album. With one passed as EXTRA_PLAYLIST,
     * it opens prefilled for editing.
     */
    private fun startAddAlbum(playlist: Playlist? = null): ActivityController<AddAlbumActivity> {
        val intent = Intent(app, AddAlbumActivity::class.java)
        playlist?.let { intent.putExtra(AddAlbumActivity.EXTRA_PLAYLIST, it) }
        return Robolectric.buildActivity(AddAlbumActivity::class.java, intent).setup()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private class Detail(val controller: ActivityController<MainActivity>, val fragment: AlbumDetailFragment) {
        // The fragment's root view is the track list itself.
        val list: RecyclerView get() = fragment.requireView() as RecyclerView
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /**
     * The fragment is added to the back stack, so leaving the detail screen brings back what the
     * container showed before; the exit test sees ExplorerFragment there.
     */
    private fun openAlbum(playlist: Playlist): Detail {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = AlbumDetailFragment.newInstance(playlist.id, playlist.name)
        controller.get().supportFragmentManager.beginTransaction()
            .replace(R.id.content_container, fragment).addToBackStack(null).commit()
        val detail = Detail(controller, fragment)
        // Both the commit and the row loading are asynchronous, so this waits for a view with one
        // row per track. It assumes every track fits on screen.
        assertTrue(waitUntil { fragment.view != null && detail.names().size == playlist.list!!.size })
        return detail
    }

    /**
     * All events of one gesture share the same down time. Each event is recycled after dispatch,
     * and the 20 ms of looper time spaces the events and runs any callbacks they post.
     */
    private fun touch(view: View, down: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        idle(20)
    }

    /** Presses the list at (x, y), moves by (dx, dy) in [steps] steps after a move that the drag takes in, and lifts. */
    private fun gesture(list: RecyclerView, x: Float, y: Float, dx: Float, dy: Float, steps: Int = 4) {
        val down = SystemClock.uptimeMillis()
        touch(list, down, MotionEvent.ACTION_DOWN, x, y)
        // Step 0 moves to the press point itself, so with 4 steps the moves land at 0, 1/4, 2/4,
        // 3/4 and all of (dx, dy).
        for (step in 0..steps) touch(list, down, MotionEvent.ACTION_MOVE, x + dx * step / steps, y + dy * step / steps)
        touch(list, down, MotionEvent.ACTION_UP, x + dx, y + dy)
        // A second of looper time lets drag and swipe animations settle before rows are read.
        idle(1000)
    }

    /** Presses the item's handle and drags it [rows] rows down, in one step when [fast]. */
    private fun dragDown(list: RecyclerView, position: Int, rows: Float = 1.6f, fast: Boolean = false) {
        val item = list.getChildAt(position)
        val handle = item.findViewById<View>(R.id.handle)
        // The handle's centre is found by adding its offset to the item's offset in the list. With
        // rows 2.6 and fast, the first row moves in one jump of 2.6 row heights, landing after the
        // third row.
        gesture(list, item.left + handle.left + handle.width / 2f, item.top + handle.top + handle.height / 2f, 0f, item.height * rows, if (fast) 1 else 4)
    }

    private fun swipe(list: RecyclerView, position: Int) {
        val item = list.getChildAt(position)
        // Starts at the row's centre and moves half a row width to the right, ending at the row's
        // right edge.
        gesture(list, item.width / 2f, item.top + item.height / 2f, item.width / 2f, 0f)
    }

    /**
     * Searches depth-first and returns the first TextView whose whole text matches. It is used to
     * find the messages shown in the activity's window after a swipe.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun createAlbumWritesPlaylistJsonAndAddsTheAlbum() {
        // The nanoTime suffix makes it unlikely that an album folder with this name already
        // exists.
        val name = "新建${System.nanoTime() % 100000}"
        val activity = startAddAlbum().get()
        activity.type(R.id.etName, name)
        activity.type(R.id.etAuthor, "作者")
        activity.type(R.id.etDesc, "描述")
        // clickMenuItem is true only when the menu item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_add_save))

        val saved = readJson(name)
        assertEquals(listOf(name, "作者", "描述"), listOf(saved.name, saved.author, saved.desc))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the new album under "album", with the same id that was written
        // to playlist.json.
        assertEquals(saved.id, shadowOf(activity).resultIntent.getParcelableExtra<AudioAlbum>("album")!!.id)
        assertTrue(waitUntil { vm.albums.value?.any { it.id == saved.id && it.name == name } == true })
        assertEquals(name, stored(saved.id)?.name)
    }

    @Test
    fun createAlbumRefusesABlankOrTakenName() {
        val taken = makeAlbum()
        val activity = startAddAlbum().get()
        activity.type(R.id.etName, "  ")
        shadowOf(activity).clickMenuItem(R.id.menu_add_save)
        assertEquals("语音包名不能为空", ShadowToast.getTextOfLatestToast())
        // A blank name must create neither a playlist.json at the root nor a folder named by the
        // blanks.
        assertFalse(File(albumsDir, "playlist.json").exists() || File(albumsDir, "  ").exists())

        activity.type(R.id.etName, taken.name)
        shadowOf(activity).clickMenuItem(R.id.menu_add_save)
        assertEquals("存在重名语音包，换个名字再试试", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A refused duplicate leaves the existing album's playlist.json as it was, and albums
        // still lists that name once.
        assertEquals(taken.id, readJson(taken.name).id)
        assertEquals(1, vm.albums.value!!.count { it.name == taken.name })
    }

    @Test
    fun editAlbumRenamesItsFolderAndCopiesThePickedIcon() {
        val old = makeAlbum("a.mp3")
        val oldName = old.name
        val activity = startAddAlbum(old).get()
        val shown = listOf(R.id.etName, R.id.etAuthor, R.id.etDesc).map { activity.findViewById<EditText>(it).text.toString() }
        assertEquals(listOf(oldName, "作者", "描述"), shown)

        activity.findViewById<View>(R.id.ivIcon).performClick()
        // Tapping the icon asks for an image with ACTION_PICK, and the test answers that request
        // itself.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val image = File(app.cacheDir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        val name = oldName + "改"
        activity.type(R.id.etName, name)
        shadowOf(activity).clickMenuItem(R.id.menu_add_save)

        assertTrue(waitUntil { vm.albums.value?.any { it.id == old.id && it.name == name && it.icon == "cover.png" } == true })
        assertEquals(name, stored(old.id)?.name)
        // Saving under a new name moves the folder: the old folder is gone, while its track and
        // the copied icon, stored as cover.png with the same bytes, sit under the new name.
        assertFalse(File(albumsDir, oldName).exists())
        val saved = readJson(name)
        assertEquals(listOf(old.id, name, "cover.png"), listOf(saved.id, saved.name, saved.icon))
        assertEquals(listOf<Byte>(1, 2, 3), File(albumsDir, "$name/cover.png").readBytes().toList())
        assertTrue(File(albumsDir, "$name/a.mp3").exists())
    }

    @Test
    fun openAlbumListsTheTracksOfItsPlaylist() {
        val detail = openAlbum(makeAlbum("a.mp3", "b.mp3", "c.mp3"))
        assertEquals(listOf("a.mp3", "b.mp3", "c.mp3"), detail.names())
        // The 5000 ms duration is shown as minutes and seconds, 00:05.
        assertEquals("00:05", detail.list.getChildAt(0).findViewById<TextView>(R.id.desc).text.toString())
    }

    @Test
    fun dragAndSwipeReorderAndRemoveTracksAndPauseSavesOrderAndCount() {
        val album = makeAlbum("a.mp3", "b.mp3", "c.mp3", "d.mp3")
        val detail = openAlbum(album)
        vm.busy.value = true
        dragDown(detail.list, 0, rows = 2.6f, fast = true)
        // A fast drag of 2.6 rows from row 0 puts a after c: b, c, a, d.
        assertEquals(listOf("b.mp3", "c.mp3", "a.mp3", "d.mp3"), detail.names())
        // Swiping the fourth row, d, removes it from the list at once and shows the removal
        // message in the window.
        swipe(detail.list, 3)
        assertEquals(listOf("b.mp3", "c.mp3", "a.mp3"), detail.names())
        assertTrue(findText(detail.controller.get().window.decorView, "删除选项") != null)

        // Pausing saves the reordered and shortened list to playlist.json, and the count of 3
        // reaches both albums and the stored list.
        detail.controller.pause()
        assertTrue(waitUntil { readJson(album.name).list!!.map { it.uri } == listOf("b.mp3", "c.mp3", "a.mp3") })
        assertTrue(waitUntil { vm.albums.value?.first { it.id == album.id }?.count == 3 && stored(album.id)?.count == 3 })

        detail.controller.resume()
        idle(4000)
        // After 4 s of looper time with no undo, d.mp3 is deleted while the moved a.mp3 stays.
        assertTrue(waitUntil { !File(albumsDir, "${album.name}/d.mp3").exists() })
        assertTrue(File(albumsDir, "${album.name}/a.mp3").exists())
        vm.busy.value = false
    }

    @Test
    fun undoPutsASwipedTrackBackAndKeepsItsFile() {
        val album = makeAlbum("a.mp3", "b.mp3")
        val detail = openAlbum(album)
        vm.busy.value = true
        swipe(detail.list, 0)
        assertEquals(listOf("b.mp3"), detail.names())
        // Tapping the undo text puts the swiped track back at its old place.
        findText(detail.controller.get().window.decorView, "撤销")!!.performClick()
        idle(4000)
        assertEquals(listOf("a.mp3", "b.mp3"), detail.names())
        detail.controller.pause().stop().destroy()
        // The sleep gives any background deletion time to happen before the file is checked.
        Thread.sleep(300)
        assertTrue(File(albumsDir, "${album.name}/a.mp3").exists())
        vm.busy.value = false
    }

    @Test
    fun aSecondSwipeCommitsTheFirstRemovalAndKeepsItsOwnUndo() {
        val album = makeAlbum("a.mp3", "b.mp3", "c.mp3")
        val detail = openAlbum(album)
        vm.busy.value = true
        swipe(detail.list, 0)
        swipe(detail.list, 0)
        // The second swipe removes b, and a's file goes without any looper wait. The undo that
        // follows restores b only.
        assertTrue(waitUntil { !File(albumsDir, "${album.name}/a.mp3").exists() })
        findText(detail.controller.get().window.decorView, "撤销")!!.performClick()
        idle(4000)
        assertEquals(listOf("b.mp3", "c.mp3"), detail.names())
        Thread.sleep(200)
        assertTrue(File(albumsDir, "${album.name}/b.mp3").exists())
        vm.busy.value = false
    }

    @Test
    fun dragAndSwipeDoNothingWhileNotBusy() {
        val detail = openAlbum(makeAlbum("a.mp3", "b.mp3"))
        vm.busy.value = false
        // While not busy, neither the handle drag nor the swipe changes the rows.
        dragDown(detail.list, 0)
        swipe(detail.list, 0)
        assertEquals(listOf("a.mp3", "b.mp3"), detail.names())
    }

    @Test
    fun destroyingTheViewDeletesTheFilesOfSwipedTracks() {
        val album = makeAlbum("a.mp3", "b.mp3")
        val detail = openAlbum(album)
        vm.busy.value = true
        swipe(detail.list, 0)
        // Destroying the screen deletes the swiped track's file right away, without waiting out an
        // undo, and leaves the other file.
        detail.controller.pause().stop().destroy()
        assertTrue(waitUntil { !File(albumsDir, "${album.name}/a.mp3").exists() })
        assertTrue(File(albumsDir, "${album.name}/b.mp3").exists())
        vm.busy.value = false
    }

    @Test
    fun playTrackShowsItsProgressAndClosingReleasesThePlayer() {
        val album = makeAlbum("a.mp3")
        val players = ArrayList<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer created, so the last one belongs to the
        // dialog's player.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Registers a 65 s duration for the track's URI so the shadow player can load it. 65 000
        // ms is shown as 01:05.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, AudioSource("a.mp3", 0).toUri(app, album.name)),
            ShadowMediaPlayer.MediaInfo(65_000, 0)
        )
        val detail = openAlbum(album)
        vm.busy.value = false
        detail.list.getChildAt(0).findViewById<View>(R.id.action).performClick()

        val dialog = ShadowDialog.getLatestDialog() as PlayAudioDialog
        assertTrue(dialog.isShowing)
        assertEquals("00:00/01:05", dialog.findViewById<TextView>(R.id.duration)!!.text.toString())
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // 70 s of looper time passes the 65 s track, so progress stops at its full length.
        idle(70_000)
        assertEquals("01:05/01:05", dialog.findViewById<TextView>(R.id.duration)!!.text.toString())

        dialog.findViewById<View>(R.id.btn_cancel)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Closing the dialog leaves the player in END, the state a released MediaPlayer takes.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }

    @Test
    fun exitFragmentDeletesTheAlbumAndLeavesTheDetailScreen() {
        val album = makeAlbum("a.mp3")
        val detail = openAlbum(album)
        detail.fragment.exitFragment()
        idle()
        // The album leaves albums and its folder is gone after one idle. The stored list catches
        // up later, hence the wait.
        assertTrue(vm.albums.value!!.none { it.id == album.id })
        assertFalse(File(albumsDir, album.name).exists())
        assertTrue(waitUntil { stored(album.id) == null })
        val shown = detail.controller.get().supportFragmentManager.findFragmentById(R.id.content_container)
        assertTrue(shown is ExplorerFragment)
    }

    @Test
    fun shareAlbumZipsItIntoADownloadsEntryAndStartsTheShare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val album = makeAlbum("a.mp3", "b.mp3")
        // Seeded random bytes make b.mp3 a 70 000-byte file with the same content on every run.
        File(albumsDir, "${album.name}/b.mp3").writeBytes(Random(1).nextBytes(70_000))
        val detail = openAlbum(album)
        fun share(): Uri {
            detail.fragment.sharePlaylist("${album.name}.zip")
            idle()
            val progress = ShadowDialog.getLatestDialog() as AppProgressDialog
            assertEquals("正在处理...", progress.tvTitle.text.toString())
            // The progress dialog closes once the zip is ready, and the share then starts as a
            // chooser.
            assertTrue(waitUntil { !progress.isShowing })
            val chooser = shadowOf(detail.controller.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        }
        fun entries(uri: Uri): Set<String> {
            // The shared stream is copied to a file first, because ZipFile reads from a file.
            val copy = File(app.cacheDir, "shared.zip").apply { writeBytes(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }) }
            return ZipFile(copy).use { zip -> zip.entries().asSequence().map { it.name }.toSet() }
        }

        val uri = share()
        // Dropping the last path segment leaves the Downloads collection URI, so the zip is a row
        // of that collection.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build())
        assertEquals(setOf("a.mp3", "b.mp3", "playlist.json"), entries(uri))

        // Sharing again after a clip is removed rewrites the same entry with only what is left.
        detail.fragment.playlistViewModel.deleteAudios(album.name, listOf(AudioSource("b.mp3", 5000)))
        assertTrue(waitUntil { !File(albumsDir, "${album.name}/b.mp3").exists() })
        assertEquals(uri, share())
        assertEquals(setOf("a.mp3", "playlist.json"), entries(uri))
    }

    @Test
    fun shareAlbumWithoutADownloadsEntryToastsAndClosesTheDialog() {
        val album = makeAlbum("a.mp3")
        val detail = openAlbum(album)
        // The unmounted and the mounted storage state must both end in the failure toast, with no
        // chooser started.
        for (mounted in listOf(false, true)) {
            ShadowEnvironment.setExternalStorageState(if (mounted) Environment.MEDIA_MOUNTED else Environment.MEDIA_REMOVED)
            // Installs the refusing MediaStore for this round, so no Downloads entry can be
            // created.
            Robolectric.setupContentProvider(RefusingMediaProvider::class.java, MediaStore.AUTHORITY)
            // Clears earlier toasts, so the check below sees only this round's message.
            ShadowToast.reset()
            detail.fragment.sharePlaylist("${album.name}.zip")
            idle()
            val progress = ShadowDialog.getLatestDialog() as AppProgressDialog
            assertTrue(waitUntil { !progress.isShowing })
            assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(detail.controller.get()).nextStartedActivityForResult)
        }
    }

    /** A device's MediaStore that refuses new Downloads entries. */
    class RefusingMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Refuses every insert by returning no URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        /**
         * An empty cursor with the requested columns, so every lookup finds no rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection)
    }
}
