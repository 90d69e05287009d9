/*
 * Keeps the album list, the open playlist and a few status flags as LiveData for the UI, backed by
 * AudioRepository. Reads come from repository Observables that run on the io scheduler and are
 * delivered on the main thread. Writes run in viewModelScope coroutines that switch to
 * Dispatchers.IO. Imports from files, documents or URIs are handed to separate coroutine classes
 * that receive this view model. extractZip unpacks a voice pack and builds or rewrites its
 * playlist.json. Construction starts upgradeAlbums, which reloads the albums once the repository
 * upgrade finishes.
 */
package com.evvator.vap

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import media.readDuration
import audio.repository.AudioRepository
import com.google.gson.Gson
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.common.doc.DocFile
import com.evvator.vap.common.doc.DocResolver
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import extractor.VoicePackExtractor
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal and mutable, so code in the same module can swap the repository after construction.
     */
    internal var repository = AudioRepository(getApplication())

    val context: Context
        get() = getApplication()

    val loadingDb = MutableLiveData(false)
    /**
     * Set to null when loading the albums fails, so observers must handle null as well as an empty
     * list.
     */
    val albums =  MutableLiveData<MutableList<AudioAlbum>?>()
    /**
     * Set to null when a playlist load fails.
     */
    val playlist = MutableLiveData<Playlist?>()
    /**
     * addAlbum clears this flag after its save either succeeds or fails.
     */
    val busy = MutableLiveData(false)

    val exporting = MutableLiveData<Boolean>()

    /**
     * This block runs before the initializers declared below it, such as progress, so nothing it
     * calls synchronously may read those properties.
     */
    init {
        upgradeAlbums()
    }

    val progress: MutableLiveData<ExtractProgress?> = MutableLiveData()

    var selectedAlbum: AudioAlbum? = null

    /**
     * album is fixed for one extraction, while entry and both progress values are mutable and can
     * be updated in place.
     */
    data class ExtractProgress(
        val album: String,
        var entry: String,
        var progress: Float,
        var secondProgress: Float
    )

    fun nextId(): Long {
        return repository.nextAlbumId()
    }

    /**
     * The name comes from the current time in milliseconds, so two calls within the same
     * millisecond return the same path. Only the parent directory is created; the file itself is
     * not.
     */
    fun createTempMp3File(): File {
        val file = File(
            getApplication<Application>().getExternalFilesDir("temp"),
            System.currentTimeMillis().toString() + ".mp3"
        )

        file.parentFile?.let {
            if (!it.exists())
                it.mkdirs()
        }

        return file
    }

    /**
     * Does nothing if the albums are not loaded yet or the id is absent. The playlist is then
     * looked up by the album's name, not by its id.
     */
    fun openAlbumById(id: Long) {
        val current = albums.value?: return
        val album = current.firstOrNull {
            it.id == id
        }?: return

        loadPlaylist(album.name)
    }

    /**
     * Every emission replaces the whole album list, and an error sets it to null. Because
     * SchedulerTransformer delivers on the main thread, setValue is allowed here.
     */
    fun loadAlbums() {
        repository
            .observeAlbums()
            .compose(SchedulerTransformer())
            .subscribe(object : Observer<MutableList<AudioAlbum>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: MutableList<AudioAlbum>) {
                    albums.value = t
                }
                override fun onError(e: Throwable) {
                    albums.value = null
                }
                override fun onComplete() {}
            })
    }

    /**
     * Fire and forget: nothing reports back when the write finishes or fails.
     */
    fun saveAlbums(list: MutableList<AudioAlbum>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.writeAlbums(list)
            }
        }
    }

    /**
     * Runs the helper coroutine class on Dispatchers.IO inside viewModelScope, so the work is
     * cancelled when the view model is cleared.
     */
    fun saveAudioList(name: String?, list: MutableList<AudioSource>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                SaveAudioListCoroutine(this@MainViewModel, list, name).run()
            }
        }
    }

    /**
     * Replaces the entry with the same id in a copied list, so observers receive a new instance.
     * If no entry has that id, nothing changes. It uses setValue, so it must be called on the main
     * thread.
     */
    fun updateAlbum(album: AudioAlbum) {
        val list = albums.value?: return
        val index = list.indexOfFirst {
            it.id == album.id
        }
        if (index != -1) {
            val newList = ArrayList(list)
            newList[index] = album
            albums.value = newList // notify
        }
    }

    fun updateAlbum(playlist: Playlist) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                UpdateAlbumCoroutine(this@MainViewModel, playlist).run()
            }
        }
    }

    fun updateAlbumCount(id: Long, count: Int) {
        val list = albums.value?: return
        val index = list.indexOfFirst {
            it.id == id
        }
        if (index == -1) return

        val old = list[index]
        // copy keeps every other field. The new list is posted, so this may be called from any
        // thread, then persisted in the background.
        val album = old.copy(count = count)
        val newList = ArrayList(list)
        newList[index] = album
        albums.postValue(newList)

        saveAlbums(newList)
    }

    /**
     * Subscribing and disposing happen on io threads, while emissions arrive on the main thread,
     * where the observers in this class call setValue.
     */
    class SchedulerTransformer<T> : ObservableTransformer<T, T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> {
            return upstream
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }



    /**
     * viewModelScope launches on the main dispatcher, so loadAlbums below starts on the main
     * thread after the IO work returns.
     */
    fun upgradeAlbums() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.upgradeAlbums()
            }
            // A load that ran before the upgrade finished may lack the default album.
            loadAlbums()
        }
    }

    /**
     * The album count is the playlist's list size, or 0 when that list is null; a playlist with 3
     * sources gives count 3. The album is appended to a copy without checking for an existing id.
     * albums is updated only after the repository reports a successful save.
     */
    fun addAlbum(playlist: Playlist) {
        val list = albums.value?.let {
            ArrayList(it)
        } ?: ArrayList()
        val album = AudioAlbum(
            id = playlist.id,
            name = playlist.name,
            icon = playlist.icon,
            count = playlist.list?.size ?: 0
        )

        list.add(album)
        repository.saveAlbums(list)
            .compose(SchedulerTransformer())
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: Boolean) {
                    albums.value = list
                    busy.value = false
                }
                override fun onError(e: Throwable) {
                    busy.value = false
                }
                override fun onComplete() {}
            })
    }

    /**
     * Suspends while writing the extended list, but does not publish it to albums, so observers
     * see the new album only after the next load.
     */
    suspend fun insertAlbum(playlist: Playlist) {
        val list = albums.value?.let {
            ArrayList(it)
        } ?: ArrayList()
        val album = AudioAlbum(
            id = playlist.id,
            name = playlist.name,
            icon = playlist.icon,
            count = playlist.list?.size ?: 0
        )

        list.add(album)
        repository.writeAlbums(list)
    }

    /**
     * Copies the documents one after another inside a single coroutine. Each copy gets its own
     * temp file, and the returned files are not kept.
     */
    fun copyDocFiles(dest: File, docFiles: List<DocFile>) {
        viewModelScope.launch {
            docFiles.forEach {
                copyDocToTempFile(it)
            }
        }
    }

    /**
     * Like the other add methods, this passes its arguments to a coroutine class and runs it on
     * Dispatchers.IO.
     */
    fun addDocsToPlaylist(name: String?, files: List<DocFile>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                AddDocsToPlaylistCoroutine(this@MainViewModel, name, files).run()
            }
        }
    }

    fun addToPlaylist(name: String?, files: List<String>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                AddToPlaylistCoroutine(this@MainViewModel, name, files).run()
            }
        }
    }

    fun addUrisToPlaylist(name: String?, files: List<Uri>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                AddUrisToPlaylistCoroutine(this@MainViewModel, name, files).run()
            }
        }
    }

    /**
     * Blocking: the copy uses a 4 KiB buffer, so call this off the main thread. If the resolver
     * returns no stream, no bytes are written, but the path is still returned.
     */
    fun copyUriToTempFile(uri: Uri): File {
        val file = File(
            getApplication<Application>().getExternalFilesDir("zip_temp"),
            System.currentTimeMillis().toString()
        )
        file.parentFile?.let {
            if (!it.exists())
                it.mkdirs()
        }
        getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output, bufferSize = 4 * 1024)
            }
        }
        return file
    }

    /**
     * Same as copyUriToTempFile, but the stream comes from DocResolver. The name has no extension
     * and depends on the millisecond clock.
     */
    fun copyDocToTempFile(docFile: DocFile): File {
        val file = File(
            getApplication<Application>().getExternalFilesDir("zip_temp"),
            System.currentTimeMillis().toString()
        )
        file.parentFile?.let {
            if (!it.exists())
                it.mkdirs()
        }
        DocResolver.openDocStream(getApplication(), docFile)?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output, bufferSize = 4 * 1024)
            }
        }
        return file
    }


    /**
     * Unlike updateAlbum, this edits the current list in place and removes every album with the
     * id, deleting each one through the repository. It then sets the same list again to notify
     * observers and writes it on IO.
     */
    fun deleteAlbum(id: Long) {
        val list = albums.value ?: return
        val iterator = list.iterator()
        var album: AudioAlbum
        while (iterator.hasNext()) {
            album = iterator.next()
            if (album.id == id) {
                iterator.remove()
                repository.deleteAlbum(album)
            }
        }
        albums.value = list

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.writeAlbums(list)
            }
        }
    }


    /**
     * IO
     */
    fun extractAlbums(zips: List<File>, basePath: File) {
        // The three extract methods differ only in the source type they pass to their coroutine
        // class.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ExtractAlbumsCoroutine(this@MainViewModel, zips, basePath).run()
            }
        }
    }

    fun extractDocAlbums(zips: List<DocFile>, basePath: File) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ExtractDocAlbumsCoroutine(this@MainViewModel, zips, basePath).run()
            }
        }
    }

    fun extractUriAlbums(zips: List<Uri>, basePath: File) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ExtractUriAlbumsCoroutine(this@MainViewModel, zips, basePath).run()
            }
        }
    }

    /**
     * Blocking. The archive is extracted first, so a playlist.json inside it is found. When that
     * file exists, its id and name are replaced by a fresh id and the folder name. Otherwise the
     * folder's mp3 and wav files are scanned, each duration is read with a MediaPlayer, and -1 is
     * used when reading fails. For example, a folder Greetings holding a.mp3, b.wav and notes.txt
     * yields a playlist named Greetings with two sources, whose uri values are bare file names
     * relative to basePath.
     */
    internal fun extractZip(inputFile: File, basePath: File, listener: VoicePackExtractor.ExtractListener): Playlist {
        Log.e("vap", "extractZip")
        val extractor = VoicePackExtractor(inputFile)
        // Entry names are decoded as UTF-8.
        val charset = Charset.forName("utf-8")
        extractor.extract(basePath, charset, listener)

        // The id is taken only after extraction, so a failed extract does not use one up.
        val id = nextId()
        val metaFile = File(basePath, "playlist.json")

        val gson = Gson()
        val playlist = if (metaFile.exists()) {
            val str = metaFile.readText()
            gson.fromJson(str, Playlist::class.java).apply {
                this.id = id
                this.name = basePath.name
            }
        } else {
            Playlist(
                id = id,
                name = basePath.name,
            ).apply {
                // If listFiles returns null, for example when basePath is not a directory, list
                // stays null.
                list = basePath
                    .listFiles(AudioFileFilter(arrayOf("mp3", "wav")))
                    ?.map {
                        val mp = MediaPlayer()
                        val duration = mp.readDuration(getApplication(), it).getOrDefault(-1)
                        AudioSource(
                            uri = it.name,
                            duration = duration
                        )
                    }
            }
        }

        if (!metaFile.exists()) {
            metaFile.parentFile?.let {
                if (!it.exists())
                    it.mkdirs()
            }
            metaFile.createNewFile()
        }

        // Overwrites any playlist.json from the archive, so later reads see the new id and name.
        metaFile.writeText(gson.toJson(playlist)) // save to json
        return playlist
    }

    /**
     * load playlist to selected playlist
     */
    fun loadPlaylist(playlistName: String?) {
        // The name may be null and is passed on unchanged. Each emission replaces the current
        // playlist, and an error clears it to null.
        repository.observePlaylist(playlistName)
            .compose(SchedulerTransformer())
            .subscribe(object : Observer<Playlist> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(t: Playlist) {
                    playlist.value = t
                }

                override fun onError(e: Throwable) {
                    playlist.value = null
                }
                override fun onComplete() {}

            })
    }

    companion object {
        const val TAG = "MainViewModel"
    }
}
