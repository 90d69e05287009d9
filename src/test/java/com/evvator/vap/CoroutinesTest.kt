package com.evvator.vap

import android.net.Uri
import android.os.Looper
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.common.doc.DocFile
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

    private fun pack(name: String) = zip(File(dir("Download"), "$name.zip"), mapOf("a.mp3" to ByteArray(4), "b.wav" to ByteArray(4)))
    private fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun deleteAlbumCoroutineDeletesTheFoldersOfTheGivenAlbumsOnly() {
        val gone = createAlbum()
        val kept = createAlbum()

        DeleteAlbumCoroutine(vm, listOf(AudioAlbum(gone.id, gone.name, null, 0))).run()

        assertFalse(File(albumsDir, gone.name).exists())
        assertTrue(File(albumsDir, "${kept.name}/playlist.json").exists())
    }

    @Test
    fun saveAlbumsCoroutineStoresTheGivenListWithoutTouchingTheShownAlbums() {
        vm.albums.value = null
        val list = listOf(AudioAlbum(5, unique("saved"), "icon.png", 3))

        runBlocking { SaveAlbumsCoroutine(vm, list).run() }

        assertEquals(list, vm.repository.readAlbums())
        assertNull(vm.albums.value)
    }

    @Test
    fun extractAlbumsCoroutineAppendsEachZipAsAnAlbumAndToastsAZipThatFails() {
        val existing = createAlbum()
        val name = unique("pack")
        val bad = File(dir("Download"), unique("bad") + ".zip").apply { writeText("?") }

        runBlocking { ExtractAlbumsCoroutine(vm, listOf(pack(name), bad), albumsDir).run() }

        assertEquals("语音包提取失败", toast())
        val albums = vm.albums.value!!
        assertEquals(listOf(existing.name, name, bad.nameWithoutExtension), albums.takeLast(3).map { it.name })
        assertEquals(listOf(2, 0), albums.takeLast(2).map { it.count })
        assertEquals(albums, vm.repository.readAlbums())
        assertEquals(listOf("a.mp3", "b.wav"), album(name)!!.list!!.map { it.uri }.sorted())
        assertEquals("提取完成", vm.progress.value!!.album)
    }

    @Test
    fun extractDocAlbumsCoroutineNamesAlbumsAfterTheDocumentAndDeletesItsTemporaryCopy() {
        val name = unique("doc")

        runBlocking { ExtractDocAlbumsCoroutine(vm, listOf(DocFile.factory.fromFile(pack(name))), albumsDir).run() }

        assertEquals(name, vm.albums.value!!.last().name)
        assertEquals(2, album(name)!!.list!!.size)
        assertEquals(emptyList<File>(), app.getExternalFilesDir("zip_temp")!!.listFiles()!!.toList())
        assertTrue(File(dir("Download"), "$name.zip").exists())
    }

    @Test
    fun extractUriAlbumsCoroutineUsesTheDisplayNameAndRefusesNamesOutsideTheAlbumsFolder() {
        registerProviders()
        val name = unique("uri")
        val evil = contentUri(pack(unique("evil")), displayName = "../escaped")
        val before = vm.albums.value.orEmpty().size

        runBlocking { ExtractUriAlbumsCoroutine(vm, listOf(evil, contentUri(pack(name))), albumsDir).run() }

        assertEquals("语音包提取失败", toast())
        assertEquals(before + 1, vm.albums.value!!.size)
        assertEquals("$name.zip", vm.albums.value!!.last().name)
        assertEquals(2, album("$name.zip")!!.list!!.size)
        assertFalse(File(albumsDir.parentFile, "escaped").exists())
    }

    @Test
    fun addDocFilesCoroutineOpensEachDocumentOnTheIoDispatcherAndPassesOverUnreadableOnes() {
        registerProviders()
        val tree = Uri.parse("content://$FILES/tree/root")
        val docs = listOf(File(dir("Download"), "a.slk").apply { writeText("x") }, File(dir("Download"), "missing.mp3"))
            .map { contentUri(it, tree); DocInfo(it.name, false, 0, tree, it.path) }
        FileProvider.openedOn.clear()

        runBlocking { AddDocFilesCoroutine(docs, vm).run() }

        assertEquals(2, FileProvider.openedOn.size)
        assertTrue(FileProvider.openedOn.none { it == Looper.getMainLooper().thread })
    }
}
