/*
 * Robolectric tests of MediaStoreManager against a fake MediaStore provider registered under the
 * MediaStore authority. The fake stores every insert in one SQLite table, tagged with the path of
 * the collection uri it was inserted into. Reads and deletes only see rows of that collection. The
 * tests check which collection and relative path each directory type maps to, lookup and existence
 * by folder and name, deletion, and the fallback to internal app folders when external storage is
 * not mounted.
 */
package app.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaStoreManagerTest {

    /** The device's MediaStore: one table of rows, each in the collection its insert URI named. */
    class MediaProvider : ContentProvider() {
        /**
         * An in-memory database, made on first use. Each provider instance starts empty.
         */
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, collection TEXT, _display_name TEXT, relative_path TEXT, mime_type TEXT)")
            }
        }

        /**
         * Builds the WHERE clause and its arguments in matching order. The collection path always
         * comes first. A numeric last segment adds an _id match, and any caller selection is
         * wrapped in parentheses. For example, a query on a collection uri with id 7 and selection
         * "_display_name=?" gives "collection=? AND _id=7 AND (_display_name=?)" with the
         * collection path, then the caller's name.
         */
        private fun <R> where(uri: Uri, selection: String?, args: Array<out String>?, block: (String, Array<String>) -> R): R {
            // A collection uri ends in a non-numeric segment, so its id is null and no _id clause
            // is added.
            val id = uri.lastPathSegment!!.toLongOrNull()
            val clauses = listOfNotNull("collection=?", id?.let { "_id=$it" }, selection?.let { "($it)" })
            return block(clauses.joinToString(" AND "), arrayOf((if (id != null) ContentUris.removeId(uri) else uri).path!!, *(args ?: emptyArray())))
        }

        override fun onCreate() = true
        /**
         * Copies the values and adds the collection path. The returned uri appends the new row id,
         * so ContentUris.removeId gives back the collection, as the tests compare.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insertOrThrow("media", null, ContentValues(values).apply { put("collection", uri.path) }))
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
            where(uri, selection, args) { w, a -> db.query("media", projection, w, a, null, null, sortOrder) }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = where(uri, selection, args) { w, a -> db.delete("media", w, a) }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = MediaStoreManager.getInstance(app)

    @Before
    fun registerMediaStore() {
        // Registered again for each test, so every test starts with an empty table. External
        // storage is mounted by default, and one test then removes it.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /**
     * Reads name, relative path and mime type of the row the uri names; the test fails when no row
     * matches.
     */
    private fun row(uri: Uri) = app.contentResolver.query(uri, arrayOf("_display_name", "relative_path", "mime_type"), null, null, null)!!.use {
        assertTrue(it.moveToFirst())
        listOf(it.getString(0), it.getString(1), it.getString(2))
    }

    @Test
    fun createdFileIsFoundByNameAndFolderUntilItsUriIsDeleted() {
        val downloads = Environment.DIRECTORY_DOWNLOADS
        // The nanoTime suffix keeps the name distinct from any other row.
        val name = "clip-${System.nanoTime()}.mp3"
        val uri = manager.createFileUri(downloads, "vap/$name")
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri))
        // The "vap/" prefix becomes part of the relative path under "Download/". The mime type
        // follows the .mp3 extension.
        assertEquals(listOf(name, "Download/vap/", "audio/mpeg"), row(uri))

        assertEquals(uri, manager.queryUri(downloads, "vap/$name"))
        assertTrue(manager.isFileExisting(downloads, "vap/$name"))
        // Without its folder the name matches nothing, so lookups compare folder and name
        // together.
        assertNull(manager.queryUri(downloads, name))
        assertFalse(manager.isFileExisting(downloads, "other/$name"))

        assertTrue(manager.deleteUri(uri))
        assertFalse(manager.isFileExisting(downloads, "vap/$name"))
        assertNull(manager.queryUri(downloads, "vap/$name"))
        // A second delete finds no row and so reports false.
        assertFalse(manager.deleteUri(uri))
    }

    @Test
    fun uriWithMimeTypeGoesToTheCollectionOfItsDirectoryType() {
        // The explicit mime type is stored unchanged even though it disagrees with the extension.
        // The collection still follows the Pictures directory type.
        val uri = manager.createUriWithMimeType(Environment.DIRECTORY_PICTURES, "voice.mp3", "audio/silk")
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri))
        assertEquals(listOf("voice.mp3", "Pictures/", "audio/silk"), row(uri))
        // "Audiobooks" goes to the generic files collection, with its relative path under
        // Documents and a mime type taken from the .txt extension.
        assertEquals(listOf("book.txt", "Documents/Audiobooks/", "text/plain"), row(manager.createFileUri("Audiobooks", "book.txt")))
    }

    @Test
    fun contentUriIsChosenByDirectoryType() {
        // Each expected collection with the directory types mapped to it. The type is the
        // assertion message, so a failure names it.
        mapOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to listOf("Pictures", "DCIM", "Screenshots"),
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI to listOf("Movies"),
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to listOf("Music", "Podcasts", "Ringtones", "Alarms", "Notifications"),
            MediaStore.Downloads.EXTERNAL_CONTENT_URI to listOf("Download"),
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL) to listOf("Audiobooks", "Documents")
        ).forEach { (uri, types) -> types.forEach { assertEquals(it, uri, manager.getContentUri(it)) } }
        // Passing false selects the internal content uri of the same collection.
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, manager.getContentUri("DCIM", false))
        assertEquals(MediaStore.Downloads.INTERNAL_CONTENT_URI, manager.getContentUri("Download", false))
    }

    @Test
    fun appFoldersAreExternalWhileStorageIsMountedAndInternalOtherwise() {
        val context = manager.context
        assertEquals(context.getExternalFilesDir("voice"), manager.getStorageDir("voice", true))
        assertEquals(context.getExternalFilesDir(null), manager.getRootDir(true))
        assertEquals(context.filesDir, manager.getRootDir(false))

        // Once storage is removed, app folders fall back to filesDir whatever flag is passed.
        // createFileUri fails with IOException, and createUriSafely returns null instead of
        // throwing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertEquals(File(context.filesDir, "voice"), manager.getStorageDir("voice", false))
        assertEquals(context.filesDir, manager.getRootDir(true))
        assertTrue(runCatching { manager.createFileUri("Music", "a.mp3") }.exceptionOrNull() is IOException)
        assertNull(manager.createUriSafely("Music", "a.mp3"))
    }
}
