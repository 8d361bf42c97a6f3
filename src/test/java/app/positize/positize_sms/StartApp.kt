package app.positize.positize_sms

import app.positize.positize_sms.MainActivity.Companion.SERVICE_CHANNEL
import app.positize.positize_sms.MainActivity.Companion.SIM_CHANNEL
import gateway.Gateway
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as its host would run it: MainActivity created and set up under Robolectric, then
 * the Flutter side played over the channels, printing each reply, with the gateway stand-in serving a
 * few SMS to the service. The README's start command runs it; its name keeps the plain test command
 * from running it.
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
        installSmsService()
        Gateway("secret").use { gateway ->
            gateway.queue("+33600000001", "Bonjour")
            gateway.queue("+33600000002", "Votre code : 1234")
            gateway.queue("", "Sans destinataire")
            show(SERVICE_CHANNEL, "startBackgroundService",
                mapOf("token" to "secret", "baseUrl" to gateway.baseUrl, "intervalSeconds" to 0))
            val service = app.deliverStartedService()
            eventually { gateway.statuses.size == 3 && app.status()["unconfirmedStatuses"] == 0 }
            show(SERVICE_CHANNEL, "getServiceStatus")
            println("statuses received by the gateway -> ${gateway.statuses}")
            show(SERVICE_CHANNEL, "stopBackgroundService")
            app.deliverStartedService(service)
        }
        show(SERVICE_CHANNEL, "getServiceStatus")
        show(SERVICE_CHANNEL, "sendSms")
    }
}
