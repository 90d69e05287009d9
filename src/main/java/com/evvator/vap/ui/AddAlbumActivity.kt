/*
 * Creates a new playlist album, or edits one passed in as a parcelable extra, then saves it to
 * disk and to MainViewModel. onCreate fills the form from the extra. Tapping the icon opens an
 * image picker, and its result is kept in iconUri and previewed. The save menu item runs
 * savePlaylist, which checks the name, copies the picked icon, writes playlist.json into the album
 * folder, renames that folder when the name has changed, and returns the album to the caller as
 * the activity result.
 */
package com.evvator.vap.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import app.playlist.AppViewModelOwner
import databinding.ActivityAddAlbumBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.evvator.vap.MainViewModel
import com.evvator.vap.R
import com.evvator.vap.bean.Playlist
import com.evvator.vap.bean.getAlbum
import com.evvator.vap.bean.loadIcon
import com.evvator.vap.ui.AlbumStore.Companion.PLAYLIST_FILE_NAME
import com.evvator.vap.view.edittext.FileNameInputFilter

import app.media.FileUtils

import java.io.File

class AddAlbumActivity : AppCompatActivity(), View.OnClickListener {


    companion object {
        const val EXTRA_PLAYLIST = "playlist"
    }

    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var viewModel: MainViewModel

    private lateinit var binding: ActivityAddAlbumBinding
    /**
     * Null when creating a new album and non-null in edit mode. savePlaylist tells the two modes
     * apart through this field, not through its local copy.
     */
    private var playlist: Playlist? = null
    /**
     * Set only by a successful picker result. When it is null, savePlaylist leaves the playlist's
     * icon unchanged.
     */
    private var iconUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        playlist = intent.getParcelableExtra(EXTRA_PLAYLIST)

        binding = ActivityAddAlbumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        binding.ivIcon.setOnClickListener(this)
        showPlaylist()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The provider is built on AppViewModelOwner instead of this activity, so that owner sets
        // the scope of MainViewModel.
        viewModelProvider = ViewModelProvider(AppViewModelOwner.instanceFor(application))
        viewModel = viewModelProvider.get(MainViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_album, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_add_save -> {
                savePlaylist()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun showPlaylist() {
        // Filters apply in both modes, FileNameInputFilter plus a 16-character cap, because the
        // name becomes a folder name under albumsDir.
        binding.etName.filters = arrayOf(FileNameInputFilter(), InputFilter.LengthFilter(16))

        if (playlist != null) {
            val playlist = playlist!!
            Glide.with(this)
                .load(playlist.loadIcon(this))
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.ic_default_album_box))
                .into(binding.ivIcon)
            binding.etName.setText(playlist.name)
            binding.etAuthor.setText(playlist.author)
            binding.etDesc.setText(playlist.desc)
        }
    }

    private fun createPlaylist(): Playlist {
        // An id is requested only when a new album is being saved.
        val id = viewModel.nextId()
        return Playlist(id)
    }

    private fun savePlaylist() {
        // This local is either the edited playlist or a new one. Later checks use this.playlist to
        // tell editing from creating.
        val playlist = playlist ?: createPlaylist()

        val name = binding.etName.text.toString()
        if (name.isBlank()) {
            Toast.makeText(this, "语音包名不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // The duplicate check skips the album's own id, so an edited album saved again under the
        // same name passes. If albums has no value yet, nothing is checked.
        val albumDup = viewModel.albums.value?.find {
            it.name == name && it.id != playlist.id
        }
        if (albumDup != null) {
            Toast.makeText(this, "存在重名语音包，换个名字再试试", Toast.LENGTH_LONG).show()
            return
        }

        val albumsDir = AlbumStore.obtain(this).albumsDir
        val isUpdate = this.playlist != null
        // oldName is read before the name is overwritten below, and for a new album it equals the
        // new name. For example, editing "A" to "B" gives oldName "A" and needMove true, so files
        // are written to A/ and the folder is then renamed to B.
        val oldName = if (isUpdate) playlist.name else name
        val needMove = this.playlist != null && this.playlist!!.name != name

        playlist.name = name
        playlist.desc = binding.etDesc.text.toString()
        playlist.author = binding.etAuthor.text.toString()

        iconUri?.let {
            val iconName = FileUtils.getFileName(this, it)

            // The icon is placed in the old-name folder so that the later rename carries it along.
            // On every save the file is truncated and written again.
            val dstFile = File(albumsDir, oldName + File.separator + iconName)
            val dir = dstFile.parentFile
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }

            if (!dstFile.exists()) {
                dstFile.createNewFile()
            }

            // Copies with a 4096-byte buffer, and use closes both streams even when the copy
            // throws.
            dstFile.outputStream().use { out ->
                contentResolver.openInputStream(it)?.use { ins ->
                    ins.copyTo(out, 4096)
                }
            }
            playlist.icon = iconName
        }

        val albumDir = File(albumsDir, oldName)
        if (!albumDir.exists()) {
            albumDir.mkdirs()
        }

        val playlistFile = File(albumDir, PLAYLIST_FILE_NAME)
        if (!playlistFile.exists()) {
            playlistFile.createNewFile()
        }

        val gson = Gson()
        // Writes the whole playlist as JSON. outputStream truncates the file, so any earlier
        // contents are replaced.
        playlistFile.outputStream().use { out ->
            out.write(gson.toJson(playlist).encodeToByteArray())
        }

        if (needMove) {
            // 本质上只是更新重命名文件夹
            val newFile = File(albumsDir, name)
            // Renames the whole folder, so playlist.json and the icon move with it.
            albumDir.renameTo(newFile)
        }

        // Edit mode updates the existing entry, and create mode adds a new one.
        if (this.playlist != null) {
            viewModel.updateAlbum(playlist)
        } else {
            viewModel.addAlbum(playlist)
        }

        // The caller gets the album in the "album" extra together with RESULT_OK.
        val album = playlist.getAlbum()
        val data = Intent()
        data.putExtra("album", album)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 matches the picker started in onClick, and all other results are ignored.
        // The chosen image arrives as a content Uri in data.data.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            data.data?.let {
                iconUri = it

                // update image
                Glide.with(this).load(it).centerCrop().into(binding.ivIcon)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivIcon -> {
                // ACTION_PICK on the external images collection, whose result comes back through
                // onActivityResult with request code 1.
                startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1)
            }
        }
    }
}
