package setup

import android.app.Application
import app.playlist.AppViewModelOwner

object AppSetup {

    /**
     * Creates the app-wide ViewModel owner, so that every screen and the overlay share its models.
     */
    fun install(app: Application) {
        // Called only for its side effect; the owner is kept inside AppViewModelOwner.
        AppViewModelOwner.instanceFor(app)
    }
}
