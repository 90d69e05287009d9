package media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * Prepares the file and reads its duration in milliseconds, then releases the player.
 */
fun MediaPlayer.readDuration(context: Context, file: File): Result<Int> {
    return try {
        // Failures come back as a failed Result instead of being thrown.
        runCatching {
            setDataSource(context, Uri.fromFile(file))
            prepare()
            duration
        }
    } finally {
        // Always released, so the player cannot be used after this call.
        release()
    }
}
