/*
 * Sends one SMS from a JSON payload, updates the service's shared sent and failed counters, then
 * saves the outcome under pendingId before asking the service to report pending statuses.
 */
package bridge

import android.content.Context
import app.positize.positize_sms.SmsProcessingService
import org.json.JSONObject

class SendStatusCoroutine(private val service: SmsProcessingService, private val payload: JSONObject, private val pendingId: Int) {

    suspend operator fun invoke() {
        // getString throws JSONException if "phone" or "message" is missing, so no SMS is sent and
        // no status is stored.
        val phone = payload.getString("phone")
        val message = payload.getString("message")

        // null means the message was sent, otherwise it holds the error description
        val error = service.sendSms(phone, message)

        if (error == null) {
            SmsProcessingService.sentCount++
            SmsProcessingService.lastSentTimestamp = System.currentTimeMillis()
        } else {
            SmsProcessingService.failedCount++
            SmsProcessingService.lastError = error
        }

        // Store the pending status for this message, then report pending statuses
        val pendingStatus = JSONObject().apply {
            put("status", if (error == null) "sent" else "failed")
            put("processingError", error ?: "")
        }
        // commit writes synchronously, so the entry is saved before reportPendingStatuses runs.
        service.getSharedPreferences("sms_pending_statuses", Context.MODE_PRIVATE)
            .edit()
            .putString(pendingId.toString(), pendingStatus.toString())
            .commit()
        service.reportPendingStatuses()
    }
}
