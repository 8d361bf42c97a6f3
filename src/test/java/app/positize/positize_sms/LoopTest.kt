package app.positize.positize_sms

import android.telephony.SmsManager
import app.positize.positize_sms.MainActivity.Companion.SERVICE_CHANNEL
import gateway.Gateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LoopTest {
    private val app = startApp()
    private val gateway = Gateway("secret")
    private lateinit var service: ServiceController<SmsProcessingService>

    @Before
    fun reset() {
        resetCounters()
        installSmsService()
    }

    @After
    fun stop() {
        app.call(SERVICE_CHANNEL, "stopBackgroundService")
        app.deliverStartedService(service)
        gateway.close()
    }

    private fun startService(token: String, idleIntervalSeconds: Int = 1) {
        app.call(SERVICE_CHANNEL, "startBackgroundService", mapOf("token" to token, "baseUrl" to gateway.baseUrl,
            "intervalSeconds" to 0, "idleIntervalSeconds" to idleIntervalSeconds))
        service = app.deliverStartedService(if (::service.isInitialized) service else null)
    }

    @Test
    fun sendsEachSmsAndReportsItsStatus() {
        val good = gateway.queue("+33600000001", "Bonjour")
        val bad = gateway.queue("", "Sans numéro")
        startService("secret")
        eventually { gateway.statuses.size == 2 && app.status()["failedCount"] == 1 }

        assertEquals("+33600000001", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.destinationAddress)
        val status = app.status()
        assertEquals(1, status["sentCount"])
        assertNotNull(status["lastSentDate"])
        assertNotNull(status["lastError"])
        assertEquals(0, status["unconfirmedStatuses"])
        assertEquals("sent", gateway.statuses[good]!!.getString("status"))
        assertEquals("failed", gateway.statuses[bad]!!.getString("status"))
        assertEquals(status["lastError"], gateway.statuses[bad]!!.getString("processingError"))
    }

    @Test
    fun aRejectedTokenSendsNothing() {
        gateway.queue("+33600000001", "Bonjour")
        startService("wrong")
        eventually { app.status()["tokenRejected"] == true }
        assertEquals(0, app.status()["sentCount"])
        assertEquals(1, gateway.waitingCount())
    }

    @Test
    fun anUnconfirmedStatusIsKeptAndReportedNextTime() {
        gateway.acceptsStatuses = false
        val first = gateway.queue("+33600000001", "Un")
        startService("secret")
        eventually { app.status()["unconfirmedStatuses"] == 1 }
        assertEquals(0, gateway.statuses.size)

        gateway.acceptsStatuses = true
        val second = gateway.queue("+33600000002", "Deux")
        eventually { app.status()["unconfirmedStatuses"] == 0 }
        assertEquals(setOf(first, second), gateway.statuses.keys)
    }

    @Test
    fun aStartWhileRunningWakesTheLoopWithTheNewExtras() {
        startService("wrong", idleIntervalSeconds = 60)
        eventually { app.status()["tokenRejected"] == true }
        val id = gateway.queue("+33600000001", "Bonjour")
        startService("secret", idleIntervalSeconds = 60)
        eventually { gateway.statuses.containsKey(id) }
        assertEquals(false, app.status()["tokenRejected"])
    }
}
