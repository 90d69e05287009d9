package com.evvator.vap

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import app.playlist.AppViewModelOwner
import com.evvator.sign.SignCheckInitializer
import com.evvator.vap.explorer.ExplorerFragment
import storage.StorageAccessHelper

/**
 * The launcher: loads the albums and shows the file explorer first. It also asks for the folder
 * access that the overlay requests through MainViewModel.exporting.
 */
class MainActivity : AppCompatActivity() {

    private val mainViewModel: MainViewModel by lazy {
        ViewModelProvider(AppViewModelOwner.instanceFor(application)).get(MainViewModel::class.java)
    }

    // A cancelled picker gives null and only ends the request.
    private val openTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Persisted, so the folder grant lasts past a restart.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Reset, so a new observer, such as after rotation, does not launch the picker again.
        mainViewModel.exporting.value = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The guard is the one that the startup provider creates, made here if it has not run yet.
        AppInitializer.getInstance(this).initializeComponent(SignCheckInitializer::class.java).ensureNotDebugged()
        // The guard runs before super.onCreate, so nothing of the activity is built first.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mainViewModel.loadAlbums()
        mainViewModel.exporting.observe(this) {
            if (it == true) {
                // treeUri is where the picker opens.
                openTree.launch(StorageAccessHelper.getInstance(this).treeUri)
            }
        }

        // Only on first creation. After recreation the fragment manager restores the explorer
        // itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_container, ExplorerFragment.newInstance())
                .commit()
        }
    }
}
