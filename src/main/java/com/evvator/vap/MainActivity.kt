package com.evvator.vap

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.playlist.AppViewModelOwner
import com.evvator.vap.explorer.ExplorerFragment

/**
 * The launcher: loads the albums and shows the file explorer first.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ViewModelProvider(AppViewModelOwner.instanceFor(application)).get(MainViewModel::class.java).loadAlbums()

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_container, ExplorerFragment.newInstance())
                .commit()
        }
    }
}
