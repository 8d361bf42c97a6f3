package bridge

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object UiCompat {
    /** Starts the service in the foreground; it must then call startForeground. */
    fun launchForegroundService(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
