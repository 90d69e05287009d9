/*
 * Holds one process-wide ViewModelStoreOwner in the companion object, so view models fetched
 * through it are shared across screens instead of being tied to one activity or fragment. The
 * store and the AndroidViewModelFactory are each built lazily on first request and then kept for
 * the singleton's lifetime.
 */
package app.playlist

import android.app.Application
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.evvator.vap.App

class AppViewModelOwner private constructor(private val application: Application) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {

    /**
     * Nothing in this class clears the store, so the view models inside it stay alive as long as
     * the singleton does.
     */
    private val store: ViewModelStore by lazy { ViewModelStore() }
    private val factory: ViewModelProvider.Factory by lazy { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun getViewModelStore(): ViewModelStore {
        return store
    }

    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        return factory
    }

    companion object {
        @Volatile
        private var sharedStore: ViewModelStoreOwner? = null

        fun getInstance(): ViewModelStoreOwner {
            return instanceFor(App.application)
        }

        fun instanceFor(app: Application): ViewModelStoreOwner {
            // Double-checked locking on the volatile field means only one instance is ever built,
            // even under concurrent first calls.
            if (sharedStore == null) {
                synchronized(AppViewModelOwner::class.java) {
                    if (sharedStore == null) {
                        // The Application from the first call is kept, and any later argument is
                        // ignored.
                        sharedStore = AppViewModelOwner(app)
                    }
                }
            }
            return sharedStore!!
        }
    }
}
