/*
 * Robolectric tests that run the album coroutines and the view model's URI extraction directly
 * against the fixtures' shared view model and albums folder. Each test builds its own inputs, such
 * as albums from createAlbum, zips from pack and content uris from contentUri. It then checks the
 * files on disk, the stored album list and the published LiveData. Background results are awaited
 * with waitUntil.
 */
package com.evvator.vap

import android.net.Uri
import android.os.Looper
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.common.doc.DocInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest : ImportFixtures() {

    /**
     * Every pack holds exactly two audio entries, so an album extracted from it should list 2
     * clips.
     */
    private fun pack(name: String) = zip(File(dir("Download"), "$name.zip"), mapOf("a.mp3" to ByteArray(4), "b.wav" to ByteArray(4)))
    private fun toast(): String? {
        // Idling first lets any toast queued on the main looper appear before the latest one is
        // read. The result is null if no toast was shown.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun deleteAlbumCoroutineDeletesTheFoldersOfTheGivenAlbumsOnly() {
        val gone = createAlbum()
        val kept = createAlbum()

        // Only the first album is passed, built from its id and name, with a null icon and a zero
        // count.
        DeleteAlbumCoroutine(vm, listOf(AudioAlbum(gone.id, gone.name, null, 0))).run()

        assertFalse(File(albumsDir, gone.name).exists())
        assertTrue(File(albumsDir, "${kept.name}/playlist.json").exists())
    }

    @Test
    fun saveAlbumsCoroutineStoresTheGivenListWithoutTouchingTheShownAlbums() {
        // The shown list is cleared first, so any write-back to it would be visible: it must still
        // be null after the save.
        vm.albums.value = null
        val list = listOf(AudioAlbum(5, unique("saved"), "icon.png", 3))

        runBlocking { SaveAlbumsCoroutine(vm, list).run() }

        assertEquals(list, vm.repository.readAlbums())
        assertNull(vm.albums.value)
    }

    @Test
    fun extractUriAlbumsNamesAlbumsAfterTheDisplayNameAndRefusesNamesOutsideTheAlbumsFolder() {
        registerProviders()
        val name = unique("trip")
        // The display name tries to climb out of the albums folder. FileProvider reports the uri's
        // name query parameter as the display name.
        val evil = contentUri(pack(unique("evil")), displayName = "../escaped.zip")
        val before = vm.albums.value.orEmpty().size

        // The escaping uri comes first, so its failure must not stop the second uri from being
        // extracted.
        vm.extractUriAlbums(listOf(evil, contentUri(pack(unique("msf")), displayName = "$name.zip")), albumsDir)

        waitUntil("the album") { vm.albums.value.orEmpty().any { it.name == name } }
        assertEquals("语音包提取失败", toast())
        // before + 1: the refused uri adds no album entry.
        assertEquals(before + 1, vm.albums.value!!.size)
        assertEquals(2, album(name)!!.list!!.size)
        assertEquals("提取完成", vm.progress.value!!.album)
        // A name of "../escaped.zip" would resolve to a folder named escaped beside the albums
        // folder. Its absence shows the name was refused, not followed.
        assertFalse(File(albumsDir.parentFile, "escaped").exists())
    }

    @Test
    fun addDocFilesCoroutineOpensEachDocumentOnTheIoDispatcherAndPassesOverUnreadableOnes() {
        registerProviders()
        val tree = Uri.parse("content://$FILES/tree/root")
        val docs = listOf(File(dir("Download"), "a.slk").apply { writeText("x") }, File(dir("Download"), "missing.mp3"))
            .map { contentUri(it, tree); DocInfo(it.name, false, 0, tree, it.path) }
        // openedOn is a static list shared by all tests, so it is cleared here to count only this
        // run's opens.
        FileProvider.openedOn.clear()

        runBlocking { AddDocFilesCoroutine(docs, vm).run() }

        // 2: each document is opened once, the unreadable one included.
        assertEquals(2, FileProvider.openedOn.size)
        assertTrue(FileProvider.openedOn.none { it == Looper.getMainLooper().thread })
    }
}
