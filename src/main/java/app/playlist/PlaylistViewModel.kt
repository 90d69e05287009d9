/*
 * Loads, edits, saves and exports one playlist, running each disk task on the IO dispatcher inside
 * viewModelScope. loadPlayList records the id and posts the playlist it reads. savePlaylist
 * depends on both posted values having arrived, so it does nothing until a load has been
 * delivered. sharePlaylist finds or creates an entry in Downloads, writes the export into it, and
 * posts that Uri and a toast event.
 */
package app.playlist

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import audio.repository.AudioRepository
import audio.repository.PlaylistExporter
import app.media.MediaStoreManager
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.ui.AlbumStore
import toast.ToastHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistViewModel(app: Application) : AndroidViewModel(app) {

    private var repo = AudioRepository(getApplication())

    private var exporter = PlaylistExporter()

    /**
     * Holds the id from the last loadPlayList call, and is null before any load.
     */
    var playlistId = MutableLiveData<String>()

    val playlistLive = MutableLiveData<Playlist>()

    val shareUriLive = MutableLiveData<Uri>()

    val eventLive = MutableLiveData<UiEvent>()

    sealed class UiEvent

    class ToastEvent(val message: String? = null) : UiEvent()

    class InfoEvent(val info: String) : UiEvent()

    fun deleteAudios(playlistId: String?, list: List<AudioSource>) {
        viewModelScope.launch {
            // Runs to its end even when the view model is cleared right after, as when the
            // screen that removed the clips is destroyed.
            withContext(Dispatchers.IO + NonCancellable) {
                repo.deleteSources(playlistId, list)
            }
        }
    }

    fun loadPlayList(id: String?) {
        // postValue applies on the main thread later, so savePlaylist can briefly still see the
        // previous id.
        playlistId.postValue(id)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val list = repo.readPlaylist(id)
                playlistLive.postValue(list)
            }
        }
    }

    fun savePlaylist(list: List<AudioSource>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Reading .value from the IO thread can return null if a post has not landed yet,
                // and then the save is skipped without any notice.
                val id = playlistId.value
                val playlist = playlistLive.value
                if (id != null && playlist != null) {
                    // This changes the Playlist held by playlistLive in place and posts nothing,
                    // so observers are not notified.
                    playlist.list = list
                    repo.writePlaylist(id, playlist)
                }
            }
        }
    }

    fun sharePlaylist(playlistId: String?, zipName: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                // An existing Downloads entry with the same name is reused before a new one is
                // created.
                var downloadUri: Uri? =
                    MediaStoreManager.getInstance(context)
                        .queryUri(Environment.DIRECTORY_DOWNLOADS, zipName)
                if (downloadUri == null) {
                    downloadUri = MediaStoreManager.getInstance(context)
                        .createUriSafely(Environment.DIRECTORY_DOWNLOADS, zipName)
                }
                if (downloadUri == null) {
                    ToastHelper.show("分享失败")
                    // The event carries a null message, and the return skips the export.
                    eventLive.postValue(ToastEvent())
                    return@withContext
                }
                // Mode "wt" truncates, so a reused entry is overwritten rather than appended to.
                // If no stream opens, the block is skipped and no Uri is posted.
                context.contentResolver.openOutputStream(downloadUri, "wt")?.use { out ->
                    val name = playlistId ?: "我的语音包"
                    val file = File(AlbumStore.obtain(context).albumsDir, name)
                    val result = exporter.export(context, file, out)
                    if (result.isSuccess) {
                        Log.d(TAG, "保存完毕")
                        shareUriLive.postValue(downloadUri)
                    } else {
                        Log.d(TAG, "保存失败")
                    }
                }

                // This is posted whether the export succeeded, failed, or no stream opened.
                eventLive.postValue(ToastEvent())

            }
        }
    }

}
