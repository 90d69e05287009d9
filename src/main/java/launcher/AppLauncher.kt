package launcher

import android.content.Context
import android.content.Intent
import com.evvator.vap.MainActivity

object AppLauncher {

    /**
     * Opens MainActivity; usable from the overlay, which has no activity of its own.
     */
    fun mainIntent(context: Context): Intent {
        // NEW_TASK is required when context is not an activity; startActivity throws without it.
        return Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun launchApp(context: Context) {
        context.startActivity(mainIntent(context))
    }
}
