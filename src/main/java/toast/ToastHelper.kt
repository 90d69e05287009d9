package toast

import android.widget.Toast
import com.evvator.vap.App
import manager.AppManager

object ToastHelper {

    /**
     * May be called from any thread; the toast is shown on the main thread.
     */
    fun show(text: CharSequence) {
        // App.application must be set before the first call.
        val app = App.application
        // Posted even on the main thread, so the toast always comes after the current work.
        AppManager.getInstance(app).handler().post {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
        }
    }
}
