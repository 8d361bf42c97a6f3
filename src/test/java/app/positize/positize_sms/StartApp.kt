package app.positize.positize_sms

import app.positize.positize_sms.MainActivity.Companion.SERVICE_CHANNEL
import app.positize.positize_sms.MainActivity.Companion.SIM_CHANNEL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as its host would run it: MainActivity created and set up under Robolectric, then
 * the Flutter side played over the channels, printing each reply. The README's start command runs it;
 * its name keeps the plain test command from running it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = startApp()

    private fun show(channel: String, method: String, arguments: Map<String, Any?>? = null) {
        val reply = app.call(channel, method, arguments)
        val text = reply.errorCode?.let { "error $it" } ?: if (reply.notImplemented) "notImplemented" else reply.value
        println("$method -> $text")
    }

    @Test
    fun run() {
        show(SIM_CHANNEL, "getSimCards")
        show(SERVICE_CHANNEL, "isIgnoringBatteryOptimizations")
        show(SERVICE_CHANNEL, "requestIgnoreBatteryOptimizations")
        show(SERVICE_CHANNEL, "startBackgroundService", mapOf("token" to "secret"))
        show(SERVICE_CHANNEL, "startBackgroundService", mapOf("token" to "secret", "baseUrl" to "http://127.0.0.1:8080"))
        show(SERVICE_CHANNEL, "getServiceStatus")
        show(SERVICE_CHANNEL, "stopBackgroundService")
        show(SERVICE_CHANNEL, "sendSms")
    }
}
