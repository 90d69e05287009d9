/*
 * Robolectric tests for the view model's import calls: file paths, documents and content uris
 * added to an album, and zips extracted into new albums. Each test prepares source files on fake
 * external storage and registers durations for the clips meant to play. It then calls one entry
 * point and waits for the shown albums to change. The checks cover the copied files, each
 * playlist.json's clips and durations, the counts in the shown and stored album lists, and the
 * progress text and toasts.
 */
package com.evvator.vap

import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.common.doc.DocFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportTest : ImportFixtures() {

    @Test
    fun clipsAddedByPathAreCopiedAppendedCountedAndShownInTheOpenAlbum() {
        // The album already holds old.mp3, so the test can check that new clips are appended after
        // it.
        val album = createAlbum(listOf(AudioSource("old.mp3", 1000)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // commitNow opens the album's page at once, so its list is on screen before the import
        // starts.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_container, AlbumDetailFragment.newInstance(album.id, album.name))
            .commitNow()
        val src = dir("Music")
        val good = clip(src, "hello.mp3", 2500)
        val unplayable = File(src, "noise.mp3").apply { writeText("?") }
        // noise.mp3 exists but has no duration, while gone.mp3 has a duration but no file. Neither
        // should be imported.
        playable(File(src, "gone.mp3"), 900)

        // The good clip sits between the two bad ones, so both skipping and order are tested.
        vm.addToPlaylist(album.name, listOf(unplayable.path, good.path, File(src, "gone.mp3").path))

        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the clip in the open album") { texts(list, R.id.name) == listOf("old.mp3", "hello.mp3") }
        // 1000 ms is shown as 00:01 and 2500 ms as 00:02.
        assertEquals(listOf("00:01", "00:02"), texts(list, R.id.desc))
        assertEquals(listOf(AudioSource("old.mp3", 1000), AudioSource("hello.mp3", 2500)), album(album.name)!!.list)
        assertTrue(File(albumsDir, "${album.name}/hello.mp3").readBytes().contentEquals(good.readBytes()))
        assertFalse(File(albumsDir, "${album.name}/noise.mp3").exists())
        // importFromString gives null for a path with no file, even though a duration is
        // registered for it.
        assertNull(vm.repository.importFromString(File(src, "gone.mp3").path, vm.repository.getAlbumDir(album.name)))
        waitUntil("the count in the list and the store") {
            vm.albums.value!!.single { it.id == album.id }.count == 2 &&
                vm.repository.readAlbums()!!.single { it.id == album.id }.count == 2
        }
    }

    @Test
    fun zippedPacksBecomeAlbumsListingTheirAudioWithDurations() {
        val name = unique("pack")
        val pack = zip(File(dir("Download"), "$name.zip"), linkedMapOf(
            "a.mp3" to ByteArray(8), "b.wav" to ByteArray(8), "readme.txt" to ByteArray(3), "voices/" to null, "voices/c.mp3" to ByteArray(8)))
        // Only a.mp3 gets a duration, registered at its path after extraction, so it is timed at
        // 1200 ms and b.wav at -1.
        playable(File(albumsDir, "$name/a.mp3"), 1200)
        val before = vm.albums.value.orEmpty().size

        vm.extractAlbums(listOf(pack), albumsDir)

        waitUntil("the new album") { vm.albums.value.orEmpty().any { it.name == name } }
        val entry = vm.albums.value!!.single { it.name == name }
        assertEquals(before + 1, vm.albums.value!!.size)
        // 2 means a.mp3 and b.wav: voices/c.mp3 is extracted but not listed, and readme.txt is
        // ignored.
        assertEquals(2, entry.count)
        assertEquals(entry, vm.repository.readAlbums()!!.single { it.name == name })
        val playlist = album(name)!!
        assertEquals(entry.id, playlist.id)
        // The list is sorted by uri because its order is not asserted.
        assertEquals(listOf(AudioSource("a.mp3", 1200), AudioSource("b.wav", -1)), playlist.list!!.sortedBy { it.uri })
        assertTrue(File(albumsDir, "$name/voices/c.mp3").exists())
        // The source zip is kept after extraction.
        assertTrue(pack.exists())
        assertEquals("提取完成", vm.progress.value!!.album)
    }

    @Test
    fun documentsDecodeSilkClipsFirstSkipUnplayableOnesAndImportZipsAsAlbums() {
        val album = createAlbum()
        val src = dir("Download")
        val packName = unique("docpack")
        val pack = zip(File(src, "$packName.zip"), mapOf("x.mp3" to ByteArray(4)))
        // WAV files under the temp folder become decodable, with their length taken from the
        // header, so the decoded SILK clip can be timed.
        decodeWavsUnder(app.getExternalFilesDir("temp")!!)
        // voice.slk has 5 frames of 20 ms each, and song.mp3 holds unplayable text.
        val docs = listOf(silk(File(src, "voice.slk"), 5), File(src, "song.mp3").apply { writeText("?") }, pack)
            .map { DocFile.factory.fromFile(it) }

        vm.addDocsToPlaylist(album.name, docs)

        waitUntil("the zip's album") { vm.albums.value.orEmpty().any { it.name == packName } }
        // single: only the decoded voice is added, and song.mp3 is skipped.
        val clip = album(album.name)!!.list!!.single()
        // 100 = 5 frames × 20 ms, read back from the decoded WAV's header.
        assertEquals(100, clip.duration)
        // The stored clip starts with RIFF, so it holds the decoded WAV, not the SILK bytes.
        assertTrue(File(albumsDir, "${album.name}/${clip.uri}").readBytes().copyOfRange(0, 4).contentEquals("RIFF".toByteArray()))
        assertEquals(listOf("x.mp3"), album(packName)!!.list!!.map { it.uri })
        assertEquals("提取完成", vm.progress.value!!.album)
        waitUntil("both albums in the store") {
            vm.repository.readAlbums()!!.filter { it.id == album.id || it.name == packName }.map { it.count } == listOf(1, 1)
        }
    }

    @Test
    fun urisAddContentClipsTimeSilkClipsByTheirDecodingAndImportZipUrisAsAlbums() {
        registerProviders()
        val album = createAlbum()
        val src = dir("Download")
        val packName = unique("uripack")
        val clip = contentUri(File(src, "hi.wav").apply { writeBytes(ByteArray(16) { 3 }) })
        playable(clip, 800)
        // missing.mp3 is never written, so no stream opens for it despite its registered duration.
        val missing = contentUri(File(src, "missing.mp3"))
        playable(missing, 800)
        val pack = contentUri(zip(File(src, "$packName.zip"), mapOf("y.wav" to ByteArray(4))))
        // 3 frames of 20 ms make 60 ms once decoded.
        val voice = contentUri(silk(File(src, "v.slk"), 3))
        decodeWavsUnder(app.getExternalFilesDir("temp")!!)

        // The failing uri and the zip come before the clips. The album must still list hi.wav,
        // then v.slk, in that order.
        vm.addUrisToPlaylist(album.name, listOf(missing, pack, clip, voice))

        waitUntil("the zip's album") { vm.albums.value.orEmpty().any { it.name == packName } }
        // v.slk keeps its own name and is timed by decoding, while hi.wav gets its registered 800
        // ms.
        assertEquals(listOf(AudioSource("hi.wav", 800), AudioSource("v.slk", 60)), album(album.name)!!.list)
        assertEquals(16, File(albumsDir, "${album.name}/hi.wav").length())
        assertEquals(listOf("y.wav"), album(packName)!!.list!!.map { it.uri })
        waitUntil("the album's count") { vm.albums.value!!.single { it.id == album.id }.count == 2 }
    }

    @Test
    fun aPackWithItsOwnPlaylistKeepsItsClipsUnderANewIdAndTheFolderName() {
        val name = unique("own")
        // The bundled playlist has its own id, name, author and clip list, and its id and name
        // differ from the zip's.
        val json = """{"id":7,"name":"other","author":"me","list":[{"uri":"z.mp3","duration":42}]}"""
        val pack = zip(File(dir("Download"), "$name.zip"), mapOf("playlist.json" to json.toByteArray(), "z.mp3" to ByteArray(4)))

        vm.extractAlbums(listOf(pack), albumsDir)

        waitUntil("the new album") { vm.albums.value.orEmpty().any { it.name == name } }
        val playlist = album(name)!!
        assertEquals(vm.albums.value!!.single { it.name == name }.id, playlist.id)
        // A new id and the folder's name replace the bundled id 7 and name, while the author and
        // clips, including the 42 ms duration, are kept.
        assertTrue(playlist.id != 7L && playlist.name == name)
        assertEquals("me", playlist.author)
        assertEquals(listOf(AudioSource("z.mp3", 42)), playlist.list)
    }

    @Test
    fun aZipThatCannotBeExtractedShowsTheFailureToastWhileTheRestOfTheBatchIsImported() {
        val src = dir("Download")
        val bad = unique("bad")
        val good = unique("good")
        // The bad zip is plain text and comes first in the batch.
        val docs = listOf(File(src, "$bad.zip").apply { writeText("not a zip") }, zip(File(src, "$good.zip"), mapOf("g.mp3" to ByteArray(4))))
            .map { DocFile.factory.fromFile(it) }

        vm.extractDocAlbums(docs, albumsDir)

        waitUntil("the batch") { vm.albums.value.orEmpty().any { it.name == good } }
        assertEquals("语音包提取失败", ShadowToast.getTextOfLatestToast())
        assertEquals(1, vm.repository.readAlbums()!!.single { it.name == good }.count)
        // The unreadable zip still leaves an album entry, with count 0.
        assertEquals(0, vm.albums.value!!.single { it.name == bad }.count)
        // zip_temp is empty afterwards, so neither the failed nor the good extraction leaves
        // temporary files.
        assertEquals(emptyList<File>(), app.getExternalFilesDir("zip_temp")!!.listFiles()!!.toList())
        assertTrue(File(src, "$good.zip").exists())
    }
}
