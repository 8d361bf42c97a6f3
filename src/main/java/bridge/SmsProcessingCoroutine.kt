package bridge

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import app.positize.positize_sms.SmsProcessingService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

class SmsProcessingCoroutine(private val service: SmsProcessingService) {

    suspend operator fun invoke() {
        // A null Job keeps the loop running; it stops only once the job is cancelled.
        while (coroutineContext[Job]?.isActive != false) {
            // Hold a wakelock covering the longer interval plus a margin
            val lockDurationMs = (maxOf(service.intervalSeconds, service.idleIntervalSeconds) + 120) * 1000L
            // Example: intervals 30 and 300 give (300 + 120) * 1000 = 420000 ms.
            service.wakeLock?.acquire(lockDurationMs)
            var hasMore = false
            try {
                hasMore = service.fetchNextSms()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("SmsProcessingService", "Erreur lors du traitement: ${e.message}")
            }
            // Keep notification text in sync with current counters
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(1, service.buildNotification(SmsProcessingService.getStatusText()))

            // Wait the normal interval after a successful fetch, the idle interval otherwise;
            // the wait may end early
            val delaySeconds = if (hasMore) service.intervalSeconds else service.idleIntervalSeconds
            withTimeoutOrNull(delaySeconds * 1000L) {
                service.awaitWakeUp()
            }
        }
    }
}
