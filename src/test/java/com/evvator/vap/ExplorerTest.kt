/*
 * Robolectric tests that start MainActivity and click through its file explorer. Shortcut rows
 * open file lists, taps toggle each row's checkbox, and the add button imports the checked items
 * into the selected album. Files are laid out on the fake external storage beforehand, and clips
 * are registered as playable with set durations. Rows are found by the text of their name views.
 * Each tap idles the main looper so the click has taken effect before the next lookup. Background
 * list changes are awaited with showsRows or waitUntil.
 */
package com.evvator.vap

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.explorer.FileListFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExplorerTest : ImportFixtures() {

    /**
     * Set only by start, so every test must call start before content, list or row are used.
     */
    private lateinit var activity: MainActivity

    @Before
    fun registerTheDeviceProviders() {
        // The audio and zip shortcut lists come from the MediaStoreProvider query, so both
        // providers must exist before the activity starts.
        registerProviders()
    }

    /** Starts the app, by default with a new album selected as the overlay's album list selects it. */
    private fun start(selectAnAlbum: Boolean = true) {
        if (selectAnAlbum) {
            val album = createAlbum()
            // single throws if the new album is missing from the shown list or appears in it
            // twice.
            vm.selectedAlbum = vm.albums.value!!.single { it.id == album.id }
        }
        // setup drives the activity through create, start and resume to visible, so its views can
        // be searched once this returns.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val content get() = activity.findViewById<View>(R.id.content_container)
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun rows() = texts(list, R.id.name)
    private fun showsRows(vararg names: String) = waitUntil("rows ${names.toList()}") { rows() == names.toList() }

    private fun row(name: String): View {
        // A file list shows recyclerView, while the shortcut page shows shortcut_list. The lookup
        // searches whichever one the content container holds.
        val rv = content.findViewById<RecyclerView>(R.id.recyclerView) ?: content.findViewById(R.id.shortcut_list)
        // Only attached children are scanned, so the row must be laid out. first throws if no
        // row's name texts are exactly the given name.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it, R.id.name) == listOf(name) }
    }

    private fun tap(name: String) {
        row(name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun checked(name: String) = row(name).findViewById<CheckBox>(R.id.check).isChecked

    @Test
    fun downloadListsFoldersFirstOpensFoldersAndAddsTheSelectedFilesToTheSelectedAlbum() {
        val download = dir("Download")
        File(download, "sub").mkdirs()
        clip(File(download, "sub"), "c.mp3", 1000)
        clip(download, "b.mp3", 4000)
        File(download, "A.wav").writeText("?")
        // A.wav holds unplayable bytes, and .hidden.mp3 starts with a dot; the expected rows leave
        // the hidden file out.
        File(download, ".hidden.mp3").writeText("?")
        start()

        tap("下载")
        // Expected order: the parent entry "..", then the folder, then the files.
        showsRows("..", "sub", "A.wav", "b.mp3")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_container) is FileListFragment)
        tap("sub")
        showsRows("..", "c.mp3")
        tap("..")
        showsRows("..", "sub", "A.wav", "b.mp3")
        tap("b.mp3")
        assertTrue(checked("b.mp3"))
        tap("b.mp3")
        assertEquals(false, checked("b.mp3"))
        // Three taps on b.mp3 check it, uncheck it and check it again, so it ends up checked
        // together with A.wav.
        tap("b.mp3")
        tap("A.wav")
        activity.findViewById<View>(R.id.btnAdd).performClick()

        val name = vm.selectedAlbum!!.name
        // Only b.mp3, with its registered 4000 ms, reaches the album, although A.wav was checked
        // too.
        waitUntil("the clip in the album") { album(name)?.list == listOf(AudioSource("b.mp3", 4000)) }
        // After the add, both checkboxes are cleared.
        assertEquals(listOf(false, false), listOf(checked("b.mp3"), checked("A.wav")))
    }

    @Test
    fun audioAndZipShortcutsListTheMusicAndZipsTheMediaStoreReportsAndAnAddedZipBecomesAnAlbum() {
        clip(dir("Music"), "song.mp3", 2000)
        // ring.mp3 is under Ringtones, which MediaStoreProvider marks as not music. The audio rows
        // are expected to leave it out.
        clip(dir("Ringtones"), "ring.mp3", 1000)
        dir("Download/voice").let { File(it, "hi.wav").writeText("?") }
        val pack = unique("pack")
        zip(File(dir("Download"), "$pack.zip"), mapOf("v.mp3" to ByteArray(4)))
        start()

        tap("音频")
        // The rows are sorted because their order is not part of this check. hi.wav is listed
        // without a registered duration.
        waitUntil("the audio files") { rows().sorted() == listOf("hi.wav", "song.mp3") }
        tap("song.mp3")
        activity.findViewById<View>(R.id.btnAdd).performClick()
        waitUntil("the clip in the album") { album(vm.selectedAlbum!!.name)?.list == listOf(AudioSource("song.mp3", 2000)) }

        // Returns to the shortcut page so the zip shortcut can be tapped. The idle applies the
        // pop.
        activity.supportFragmentManager.popBackStackImmediate()
        shadowOf(Looper.getMainLooper()).idle()
        tap("压缩包")
        showsRows("$pack.zip")
        // createdFromResId shows which drawable the row's icon was built from.
        assertEquals(R.drawable.ic_file_explorer_zip, shadowOf(row("$pack.zip").findViewById<ImageView>(R.id.ico).drawable).createdFromResId)
        tap("$pack.zip")
        activity.findViewById<View>(R.id.btnAdd).performClick()
        // The added zip becomes an album named after the file without its .zip suffix.
        waitUntil("the zip's album") { vm.albums.value.orEmpty().any { it.name == pack } }
        assertEquals(listOf("v.mp3"), album(pack)!!.list!!.map { it.uri })
    }

    @Test
    fun onAFreshInstallTheSelectedClipsGoIntoTheDefaultAlbumAndAZipBecomesAnAlbum() {
        OverlayRig.freshProcess()
        val download = dir("Download")
        clip(download, "a.mp3", 1000)
        clip(download, "b.mp3", 2000)
        val pack = unique("pack")
        zip(File(download, "$pack.zip"), mapOf("v.mp3" to ByteArray(4)))
        // No album is selected, so the clips must go to the album the app provides by default.
        start(selectAnAlbum = false)

        tap("下载")
        showsRows("..", "a.mp3", "b.mp3", "$pack.zip")
        // Both clips and the zip are checked in one batch.
        listOf("a.mp3", "b.mp3", "$pack.zip").forEach { tap(it) }
        activity.findViewById<View>(R.id.btnAdd).performClick()

        waitUntil("the zip's album") { vm.albums.value.orEmpty().any { it.name == pack } }
        assertEquals(listOf("v.mp3"), album(pack)!!.list!!.map { it.uri })
        // The clips go into the default album, while the zip still becomes its own album.
        assertEquals(listOf(AudioSource("a.mp3", 1000), AudioSource("b.mp3", 2000)), album("我的语音包")!!.list)
        waitUntil("the default album's count") {
            // The count is polled in both the shown list and the stored list, since the playlist
            // file can be written before either count catches up.
            listOf(vm.albums.value!!, vm.repository.readAlbums()!!).all { list -> list.single { it.name == "我的语音包" }.count == 2 }
        }
    }
}
