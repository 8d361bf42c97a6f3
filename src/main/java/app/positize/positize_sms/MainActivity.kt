package app.positize.positize_sms

import bridge.SmsChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    val TAG = "MainActivity"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, SIM_CHANNEL).setMethodCallHandler(SmsChannelHandler(this, 0))
        MethodChannel(messenger, SERVICE_CHANNEL).setMethodCallHandler(SmsChannelHandler(this, 1))
    }

    companion object {
        const val SIM_CHANNEL = "app.positize.positize_sms/sim"
        const val SERVICE_CHANNEL = "app.positize.positize_sms/service"
    }
}
