package core

import android.app.Application
import app.media.MediaStoreManager
import com.evvator.vap.ui.AlbumStore

object CoreModule {

    /**
     * The storage singletons keep the first context they get: give them the application.
     */
    fun init(app: Application) {
        // Called before any other use, so these singletons keep the application and no activity.
        AlbumStore.obtain(app)
        MediaStoreManager.getInstance(app)
    }
}
