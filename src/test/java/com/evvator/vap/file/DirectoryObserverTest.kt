/*
 * Tests DirectoryObserver on real temporary folders. Constructing it reports files that already
 * exist, including those in subfolders, through onFileAdded. Watching then reports new files, even
 * in folders made or remade after the start. CLOSE_WRITE events passed in by hand reach
 * onFileModified. Events from the host watcher arrive on another thread while the test thread
 * polls, so both lists are synchronized.
 */
package com.evvator.vap.file

import android.os.FileObserver
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric's FileObserver delivers real CREATE, DELETE and MODIFY events from the host's file
 * watcher, but never CLOSE_WRITE: that one is given to onEvent as the kernel would deliver it.
 */
@RunWith(RobolectricTestRunner::class)
class DirectoryObserverTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val added: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val modified: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val listener = object : DirectoryObserver.FileListener {
        override fun onFileModified(file: File) { modified += file.name }
        override fun onFileAdded(file: File) { added += file.name }
    }

    /**
     * Polls every 20 ms for at most 5 s. The failure message lists every name reported so far.
     */
    private fun awaitAdded(name: String) {
        val end = System.currentTimeMillis() + 5000
        while (name !in added && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("$name not reported in $added", name in added)
    }

    @Test
    fun reportsFilesAlreadyThereAndNewOnesInNewAndRemadeSubfolders() {
        val root = File(tmp.root, "voice2")
        File(root, "sub").mkdirs()
        File(root, "old.slk").writeText("x")
        File(root, "sub/inner.slk").writeText("x")
        val observer = DirectoryObserver(root, listener)
        // Both files are reported during construction, before startWatching. Comparing sets
        // ignores order and repeats.
        assertEquals(setOf("old.slk", "inner.slk"), added.toSet())
        observer.startWatching()
        try {
            File(root, "new.amr").writeText("x")
            awaitAdded("new.amr")
            File(root, "sub/second.slk").writeText("x")
            awaitAdded("second.slk")
            File(root, "later").mkdir()
            // The pause lets the observer start watching "later" before deep.slk is written inside
            // it.
            Thread.sleep(300)
            File(root, "later/deep.slk").writeText("x")
            awaitAdded("deep.slk")

            // Deleting and remaking sub checks that the new folder is watched again, not the
            // removed one.
            File(root, "sub").deleteRecursively()
            Thread.sleep(300)
            File(root, "sub").mkdir()
            Thread.sleep(300)
            File(root, "sub/again.slk").writeText("x")
            awaitAdded("again.slk")
        } finally {
            observer.stopWatching()
        }
    }

    @Test
    fun missingFolderIsMadeAndClosedWritesReportFilesOnlyIgnoringTheWritableProbe() {
        // Two levels are missing, and the constructor must create them. Since the folder was empty
        // then, nothing is reported as added.
        val root = File(tmp.root, "not/yet")
        val observer = DirectoryObserver(root, listener)
        assertTrue(root.isDirectory)
        File(root, "dir").mkdir()
        File(root, "a.slk").writeText("x")
        File(root, "test_writable").writeText("x")
        // Only the regular file counts. The directory and test_writable are skipped on
        // CLOSE_WRITE, and test_writable is also skipped on CREATE.
        listOf("a.slk", "dir", "test_writable").forEach { observer.onEvent(FileObserver.CLOSE_WRITE, it) }
        observer.onEvent(FileObserver.CREATE, "test_writable")
        assertEquals(listOf("a.slk"), modified)
        assertTrue(added.isEmpty())
    }
}
