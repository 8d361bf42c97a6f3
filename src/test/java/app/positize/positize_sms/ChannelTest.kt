package app.positize.positize_sms

import android.Manifest
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.positize.positize_sms.MainActivity.Companion.SERVICE_CHANNEL
import app.positize.positize_sms.MainActivity.Companion.SIM_CHANNEL
import gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val app = startApp()

    @Before
    fun reset() = resetCounters()

    private fun simCards() = app.call(SIM_CHANNEL, "getSimCards").value

    private fun grantPhoneState() = shadowOf(app.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    @Test
    fun getSimCardsIsEmptyWithoutPermission() {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()
        )
        assertEquals(emptyList<Any>(), simCards())
    }

    @Test
    fun getSimCardsListsActiveSubscriptions() {
        grantPhoneState()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Pro")
                .setCarrierName("Orange").setNumber("+33611111111").setCountryIso("fr")
                .setMcc("208").setMnc("01").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setDisplayName("Perso")
                .setCarrierName("Free").setMcc("208").setMnc("15").buildSubscriptionInfo()
        )
        assertEquals(
            listOf(
                mapOf("id" to "sim1", "name" to "Pro", "number" to "+33611111111", "operator" to "Orange",
                    "operatorCode" to "20801", "slotIndex" to "0", "subscriptionId" to "3", "countryIso" to "fr"),
                mapOf("id" to "sim2", "name" to "Perso", "number" to "Non disponible", "operator" to "Free",
                    "operatorCode" to "20815", "slotIndex" to "1", "subscriptionId" to "4", "countryIso" to "")
            ),
            simCards()
        )
    }

    @Test
    fun getSimCardsFallsBackToReadySim() {
        grantPhoneState()
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimOperator("20810")
            setSimOperatorName("SFR")
            setSimCountryIso("fr")
        }
        assertEquals(
            listOf(
                mapOf("id" to "sim1", "name" to "Carte SIM 1", "number" to "Inconnu", "operator" to "SFR",
                    "operatorCode" to "20810", "slotIndex" to "0", "subscriptionId" to "0", "countryIso" to "fr")
            ),
            simCards()
        )
    }

    @Test
    fun startBackgroundServiceStartsServiceWithExtrasAndDefaults() {
        app.call(SERVICE_CHANNEL, "startBackgroundService", mapOf("token" to "t", "baseUrl" to "http://gw"))
        val intent = shadowOf(app.application).nextStartedService
        assertEquals("START_SERVICE", intent.action)
        assertEquals(SmsProcessingService::class.java.name, intent.component!!.className)
        assertEquals("t", intent.getStringExtra("token"))
        assertEquals("http://gw", intent.getStringExtra("baseUrl"))
        assertEquals(5, intent.getIntExtra("intervalSeconds", 0))
        assertEquals(60, intent.getIntExtra("idleIntervalSeconds", 0))
        assertEquals(-1, intent.getIntExtra("subscriptionId", 0))
    }

    @Test
    fun startBackgroundServiceWithoutTokenOrBaseUrlIsAnError() {
        for (arguments in listOf(mapOf("baseUrl" to "http://gw"), mapOf("token" to "t", "baseUrl" to ""))) {
            assertEquals("invalid_arguments", app.call(SERVICE_CHANNEL, "startBackgroundService", arguments).errorCode)
        }
        assertNull(shadowOf(app.application).nextStartedService)
    }

    @Test
    fun stopBackgroundServiceStopsTheRunningService() {
        Gateway("t").use { gateway ->
            app.call(SERVICE_CHANNEL, "startBackgroundService", mapOf("token" to "t", "baseUrl" to gateway.baseUrl,
                "intervalSeconds" to 0, "idleIntervalSeconds" to 0))
            val controller = app.deliverStartedService()
            val service = shadowOf(controller.get())
            assertEquals(1, service.lastForegroundNotificationId)
            assertEquals(true, app.status()["running"])

            app.call(SERVICE_CHANNEL, "stopBackgroundService")
            app.deliverStartedService(controller)
            assertTrue(service.isStoppedBySelf)
            assertTrue(service.isForegroundStopped)
            assertEquals(false, app.status()["running"])
            Thread.sleep(500) // a fetch already under way when the loop was cancelled ends first
            gateway.queue("+33600000001", "Après l'arrêt")
            Thread.sleep(500)
            assertEquals(1, gateway.waitingCount())
        }
    }

    @Test
    fun getServiceStatusReportsTheCounters() {
        assertNull(app.status()["lastSentDate"])
        SmsProcessingService.sentCount = 2
        SmsProcessingService.failedCount = 1
        SmsProcessingService.lastSentTimestamp = 1234L
        SmsProcessingService.lastError = "erreur"
        SmsProcessingService.unauthorized = true
        SmsProcessingService.pendingCount = 3
        assertEquals(
            mapOf("running" to false, "sentCount" to 2, "failedCount" to 1, "lastSentDate" to 1234L,
                "lastError" to "erreur", "tokenRejected" to true, "unconfirmedStatuses" to 3),
            app.status()
        )
    }

    @Test
    fun requestIgnoreBatteryOptimizationsOpensTheRequestForThisApp() {
        app.call(SERVICE_CHANNEL, "requestIgnoreBatteryOptimizations")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:app.positize.positize_sms", intent.dataString)
    }

    @Test
    fun isIgnoringBatteryOptimizationsFollowsPowerManager() {
        assertEquals(false, app.call(SERVICE_CHANNEL, "isIgnoringBatteryOptimizations").value)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, app.call(SERVICE_CHANNEL, "isIgnoringBatteryOptimizations").value)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertTrue(app.call(SIM_CHANNEL, "startBackgroundService").notImplemented)
        assertTrue(app.call(SERVICE_CHANNEL, "getSimCards").notImplemented)
    }
}
