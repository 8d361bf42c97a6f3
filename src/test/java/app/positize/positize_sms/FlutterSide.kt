package app.positize.positize_sms

import android.os.Binder
import com.android.internal.telephony.ISms
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager

/** The reply that the Flutter side receives. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
    override fun notImplemented() { notImplemented = true }
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Plays the Flutter side: calls a method on one of MainActivity's channels. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

@Suppress("UNCHECKED_CAST")
fun MainActivity.status() = call(MainActivity.SERVICE_CHANNEL, "getServiceStatus").value as Map<String, Any?>

/** Does what Android would with the service intent that the app recorded last. */
fun MainActivity.deliverStartedService(to: ServiceController<SmsProcessingService>? = null) =
    shadowOf(application).nextStartedService.let { intent ->
        to?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(SmsProcessingService::class.java, intent).create().startCommand(0, 1)
    }

fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
    }
}

fun resetCounters() = SmsProcessingService.run {
    isRunning = false; sentCount = 0; failedCount = 0; lastSentTimestamp = 0L
    lastError = null; unauthorized = false; pendingCount = 0
}

/** Robolectric has no SMS service, which SmsManager asks for the default subscription: this one answers 1. */
fun installSmsService() = ShadowServiceManager.addBinderService("isms", ISms::class.java,
    object : ISms.Default() {
        override fun getPreferredSmsSubscription() = 1
        override fun asBinder() = Binder()
    })
