/*
 * Each test acts on a MainViewModel, then compares its shown albums and playlist with readAlbums
 * and the playlist.json files. Some calls change the shown list at once but write the store later,
 * so the store is polled. Where a call must change nothing, the test sleeps a fixed time before
 * asserting, since there is nothing to poll for.
 */
package com.evvator.vap

import android.content.Context
import android.os.Looper
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.ui.AlbumStore
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainViewModel's album calls on the repository's real storage. Each test makes its own view model,
 * so the key-value store is this test's; the albums folder is AlbumStore's, shared by all tests.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelAlbumsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val albumsDir get() = AlbumStore.obtain(app).albumsDir
    /**
     * Writing album_list or favorite here changes what readAlbums and readFavorites return.
     */
    private val prefs get() = app.getSharedPreferences("user_audio", Context.MODE_PRIVATE)

    /**
     * Polls for about 5 s (100 × 50 ms), idling the main looper each time. A throwing condition
     * counts as not yet met. It returns false instead of failing, so callers assert on the result.
     */
    private fun waitUntil(cond: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(cond).getOrDefault(false)) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun json(name: String): Playlist? = File(albumsDir, "$name/playlist.json").takeIf { it.exists() }
        ?.let { Gson().fromJson(it.readText(), Playlist::class.java) }

    private fun a(id: Long, name: String, count: Int = 0, icon: String? = null) = AudioAlbum(id, name, icon, count)

    /**
     * Id 1: the default album takes the first id on a fresh store.
     */
    private val default = a(1, "我的语音包")

    /** A view model as a fresh install starts it: its upgrade makes the default album, the first id. */
    private fun startedVm(): MainViewModel {
        // Removing the folder lets the new view model's start-up upgrade create the default album
        // again.
        File(albumsDir, default.name).deleteRecursively()
        val vm = MainViewModel(app)
        assertTrue(waitUntil { vm.albums.value == listOf(default) })
        return vm
    }

    @Test
    fun saveAlbumsStoresTheListThatLoadAlbumsPublishesAndAnUnreadableListLoadsAsNull() {
        val vm = startedVm()
        vm.saveAlbums(mutableListOf(a(1, "甲", 2)))
        assertTrue(waitUntil { vm.repository.readAlbums() == listOf(a(1, "甲", 2)) })
        vm.loadAlbums()
        assertTrue(waitUntil { vm.albums.value == listOf(a(1, "甲", 2)) })

        // "{" is not valid JSON, so the next load publishes null.
        prefs.edit().putString("album_list", "{").commit()
        vm.loadAlbums()
        assertTrue(waitUntil { vm.albums.value == null })
    }

    @Test
    fun addAlbumStoresAndPublishesWhileInsertAlbumOnlyStoresAndIdsCountFromOne() {
        val vm = startedVm()
        // busy is set so the test can see addAlbum clear it.
        vm.busy.value = true
        val first = Playlist(vm.nextId(), "甲", list = listOf(AudioSource("a.mp3", 1)))
        vm.addAlbum(first)
        assertTrue(waitUntil { vm.albums.value == listOf(default, a(2, "甲", 1)) })
        assertEquals(false, vm.busy.value)
        assertEquals(listOf(default, a(2, "甲", 1)), vm.repository.readAlbums())

        // insertAlbum writes the store but not the shown list.
        runBlocking { vm.insertAlbum(Playlist(vm.nextId(), "乙")) }
        assertEquals(listOf(default, a(2, "甲", 1), a(3, "乙")), vm.repository.readAlbums())
        assertEquals(listOf(default, a(2, "甲", 1)), vm.albums.value)
        // 4 comes after ids 1, 2 and 3.
        assertEquals(4L, vm.repository.nextAlbumId())
    }

    @Test
    fun updateAlbumReplacesTheAlbumOfTheSameIdAndUpdateAlbumCountChangesOnlyItsCount() {
        val vm = startedVm()
        val before = mutableListOf(a(1, "甲", 1), a(2, "乙"))
        vm.albums.value = before
        vm.updateAlbum(a(2, "丙", 5, "i.png"))
        assertEquals(listOf(a(1, "甲", 1), a(2, "丙", 5, "i.png")), vm.albums.value)
        // updateAlbum publishes a new list, so the list that was shown before is left unchanged.
        assertEquals(listOf(a(1, "甲", 1), a(2, "乙")), before)
        // Id 9 matches no album, so nothing changes.
        vm.updateAlbum(a(9, "无"))
        assertEquals(listOf(a(1, "甲", 1), a(2, "丙", 5, "i.png")), vm.albums.value)

        // Given a Playlist, the count becomes its list size (2), and its playlist.json is written
        // under the new name.
        vm.updateAlbum(Playlist(1, "丁", icon = "x.png", list = listOf(AudioSource("a.mp3", 1), AudioSource("b.mp3", 1))))
        assertTrue(waitUntil { vm.albums.value!![0] == a(1, "丁", 2, "x.png") })
        assertEquals(listOf("a.mp3", "b.mp3"), json("丁")!!.list!!.map { it.uri })
        assertEquals(a(1, "丁", 2, "x.png"), vm.repository.readAlbums()!![0])

        vm.updateAlbumCount(2, 7)
        // Id 99 matches no album and is ignored; only album 2's count changes.
        vm.updateAlbumCount(99, 1)
        assertTrue(waitUntil { vm.albums.value == listOf(a(1, "丁", 2, "x.png"), a(2, "丙", 7, "i.png")) })
        assertTrue(waitUntil { vm.repository.readAlbums() == vm.albums.value })
    }

    @Test
    fun deleteAlbumRemovesItFromTheListAndTheStoreAndDeletesItsFolder() {
        val vm = startedVm()
        listOf("删", "留").forEach { File(albumsDir, "$it/a.mp3").apply { parentFile!!.mkdirs() }.writeText(it) }
        vm.albums.value = mutableListOf(a(1, "删"), a(2, "留"))
        // The shown list and the folder change at once, while the store is polled.
        vm.deleteAlbum(1)
        assertEquals(listOf(a(2, "留")), vm.albums.value)
        assertFalse(File(albumsDir, "删").exists())
        assertTrue(File(albumsDir, "留/a.mp3").exists())
        assertTrue(waitUntil { vm.repository.readAlbums() == listOf(a(2, "留")) })
    }

    @Test
    fun saveAudioListWritesTheTracksIntoTheOpenPlaylistOnly() {
        val vm = startedVm()
        File(albumsDir, "未开").deleteRecursively()
        vm.saveAudioList("未开", mutableListOf(AudioSource("x.mp3", 1)))
        // No playlist is open, so that save must write nothing. The sleep gives any background
        // write time to appear.
        Thread.sleep(200)
        vm.playlist.value = Playlist(3, "存")
        vm.saveAudioList("存", mutableListOf(AudioSource("b.mp3", 2), AudioSource("a.mp3", 1)))
        assertTrue(waitUntil { json("存")?.list?.map { it.uri } == listOf("b.mp3", "a.mp3") })
        // The open playlist takes the new order as well.
        assertEquals(listOf("b.mp3", "a.mp3"), vm.playlist.value!!.list!!.map { it.uri })
        assertFalse(File(albumsDir, "未开").exists())
    }

    @Test
    fun openAlbumByIdLoadsThePlaylistOfAKnownAlbumAndAMissingPlaylistLoadsAsNull() {
        val vm = startedVm()
        AlbumStore.obtain(app).writePlaylistJson(Playlist(5, "开", list = listOf(AudioSource("a.mp3", 1))))
        vm.albums.value = mutableListOf(a(5, "开", 1))
        vm.openAlbumById(5)
        assertTrue(waitUntil { vm.playlist.value?.name == "开" })
        assertEquals(listOf("a.mp3"), vm.playlist.value!!.list!!.map { it.uri })

        vm.openAlbumById(6)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Id 6 is not in the shown list, so after the wait the previous playlist is still open.
        assertEquals("开", vm.playlist.value?.name)
        vm.loadPlaylist("无此专辑")
        // A name with no playlist.json loads as null.
        assertTrue(waitUntil { vm.playlist.value == null })
    }

    @Test
    fun upgradeAlbumsMakesTheDefaultAlbumShownAtStartAndMovesTheOldFavoritesIntoIt() {
        prefs.edit().putString("album_list", Gson().toJson(listOf(a(7, "甲")))).commit()
        File(albumsDir, default.name).deleteRecursively()
        val vm = MainViewModel(app)
        vm.loadAlbums()
        // The default album is added after the stored album 7, with an empty clip list in its
        // playlist.json.
        assertTrue(waitUntil { vm.albums.value == listOf(a(7, "甲"), default) })
        assertEquals(emptyList<AudioSource>(), json(default.name)!!.list)
        assertEquals(vm.albums.value, vm.repository.readAlbums())

        prefs.edit().putString("favorite", Gson().toJson(listOf(AudioSource("f.mp3", 3)))).commit()
        vm.upgradeAlbums()
        assertTrue(waitUntil { vm.repository.readFavorites() == null })
        assertEquals(listOf("f.mp3"), json(default.name)!!.list!!.map { it.uri })
        // The old favourites move into the default album, whose count becomes 1, and the favorite
        // key is cleared.
        assertEquals(listOf(a(7, "甲"), a(1, default.name, 1)), vm.repository.readAlbums())
        // nextAlbumId is 2 even though album 7 is stored.
        assertEquals(2L, vm.repository.nextAlbumId())
    }
}
