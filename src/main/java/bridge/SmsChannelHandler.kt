/*
 * Answers Flutter method-channel calls for MainActivity, and the constructor's kind decides which
 * set of methods an instance serves. Kind 0 answers only getSimCards. It builds a list of
 * string-keyed maps for the active SIM subscriptions, falling back to TelephonyManager when no
 * subscription is listed. Any other kind answers the background-service methods. These send
 * START_SERVICE or STOP_SERVICE intents to SmsProcessingService, open the battery-optimization
 * screens, or read status values through the SmsProcessingService class. Nothing is kept between
 * calls except the two constructor values.
 */
package bridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.positize.positize_sms.MainActivity
import app.positize.positize_sms.SmsProcessingService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * kind 0 selects SIM detection and any other value selects service control; activity supplies the
 * Context for permission checks, system services and starting intents.
 */
class SmsChannelHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Dispatches on kind first and on call.method second, so a method name sent to a handler of
     * the other kind gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
            if (call.method == "getSimCards") {
                val TAG = activity.TAG
                // Filled across the fallbacks below and returned even when empty, so a missing
                // permission, a null SubscriptionManager or a caught exception all reach Dart as
                // an empty list rather than as an error.
                val simCards = mutableListOf<HashMap<String, Any?>>()
                try {
                    Log.d(TAG, "Début de la détection des cartes SIM")
                    Log.d(TAG, "Version Android: ${Build.VERSION.SDK_INT}")
                    
                    // Without READ_PHONE_STATE the subscriptions are not read at all; the code
                    // only logs and returns the empty list.
                    val hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED

                    Log.d(TAG, "Permission READ_PHONE_STATE: $hasReadPhoneStatePermission")

                    if (!hasReadPhoneStatePermission) {
                        Log.w(TAG, "Permission READ_PHONE_STATE non accordée")
                    } else {
                        Log.d(TAG, "Utilisation de SubscriptionManager (Android 5.1+)")
                        // as? gives null instead of throwing when the service is unavailable, and
                        // the next check logs that case.
                        val subscriptionManager = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                        
                        if (subscriptionManager == null) {
                            Log.e(TAG, "SubscriptionManager est null")
                        } else {
                            try {
                                // The list may be null as well as empty; both go to the
                                // TelephonyManager branch. A SecurityException thrown here is
                                // caught further down.
                                val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                                Log.d(TAG, "Nombre de subscriptions actives: ${subscriptionInfoList?.size ?: 0}")

                                if (subscriptionInfoList.isNullOrEmpty()) {
                                    Log.w(TAG, "Aucune carte SIM active détectée via SubscriptionManager")
                                    
                                    // Essayer de récupérer au moins une SIM via TelephonyManager
                                    val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                                    if (telephonyManager != null) {
                                        Log.d(TAG, "Tentative alternative via TelephonyManager")
                                        val simState = telephonyManager.simState
                                        Log.d(TAG, "État de la SIM: $simState")
                                        
                                        // Only a SIM in the READY state produces an entry; any
                                        // other state leaves the list empty. Without a
                                        // subscription to read from, the entry has fixed values:
                                        // id sim1, slotIndex "0", subscriptionId "0", number
                                        // Inconnu.
                                        if (simState == TelephonyManager.SIM_STATE_READY) {
                                            val simOperator = telephonyManager.simOperator
                                            @Suppress("DEPRECATION")
                                            val operatorName = telephonyManager.simOperatorName ?: "Inconnu"
                                            Log.d(TAG, "SIM trouvée via TelephonyManager: operator=$operatorName, code=$simOperator")
                                            
                                            // Uses the same eight keys as the per-subscription
                                            // maps below, so Dart can read entries from both paths
                                            // the same way.
                                            simCards.add(
                                                hashMapOf(
                                                    "id" to "sim1",
                                                    "name" to "Carte SIM 1",
                                                    "number" to "Inconnu",
                                                    "operator" to operatorName,
                                                    "operatorCode" to simOperator,
                                                    "slotIndex" to "0",
                                                    "subscriptionId" to "0",
                                                    "countryIso" to (telephonyManager.simCountryIso ?: "")
                                                )
                                            )
                                        }
                                    }
                                } else {
                                    // Adds one map per active subscription, with an id derived
                                    // from the slot: slot 0 becomes sim1 and slot 1 becomes sim2.
                                    for (subscriptionInfo in subscriptionInfoList) {
                                        val subscriptionId = subscriptionInfo.subscriptionId
                                        val slotIndex = subscriptionInfo.simSlotIndex
                                        val carrierName = subscriptionInfo.carrierName?.toString() ?: "Inconnu"
                                        // When the display name is null the slot gives the name,
                                        // e.g. slot 1 yields Carte SIM 2.
                                        val displayName = subscriptionInfo.displayName?.toString() ?: "Carte SIM ${slotIndex + 1}"
                                        
                                        // Essayer de récupérer le numéro de téléphone de plusieurs façons
                                        var phoneNumber = subscriptionInfo.number ?: ""
                                        
                                        // Si le numéro est vide, essayer via TelephonyManager avec subscription ID
                                        if (phoneNumber.isEmpty()) {
                                            // Second source is a TelephonyManager scoped to this
                                            // subscription. Any exception is only logged, so the
                                            // loop goes on to the next source.
                                            try {
                                                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                                                val tm = telephonyManager?.createForSubscriptionId(subscriptionId)
                                                @Suppress("DEPRECATION")
                                                phoneNumber = tm?.line1Number ?: ""
                                                Log.d(TAG, "Tentative line1Number pour SIM $slotIndex: '$phoneNumber'")
                                            } catch (e: Exception) {
                                                Log.w(TAG, "Erreur lors de la récupération du numéro via TelephonyManager: ${e.message}")
                                            }
                                        }
                                        
                                        // Si toujours vide, essayer via TelephonyManager global
                                        if (phoneNumber.isEmpty()) {
                                            // Last source is line1Number on the unscoped
                                            // TelephonyManager. It does not depend on
                                            // subscriptionId, so two subscriptions that both reach
                                            // this step can receive the same number.
                                            try {
                                                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                                                @Suppress("DEPRECATION")
                                                val globalNumber = telephonyManager?.line1Number
                                                // Only a non-empty value replaces phoneNumber, so a
                                                // failed lookup still leaves it empty for the check
                                                // below.
                                                if (!globalNumber.isNullOrEmpty()) {
                                                    Log.d(TAG, "Numéro trouvé via line1Number global: '$globalNumber'")
                                                    phoneNumber = globalNumber
                                                }
                                            } catch (e: Exception) {
                                                Log.w(TAG, "Erreur getLine1Number: ${e.message}")
                                            }
                                        }
                                        
                                        val countryIso = subscriptionInfo.countryIso ?: ""
                                        
                                        // Récupérer le MCC et MNC pour construire un code opérateur
                                        val mcc = subscriptionInfo.mccString ?: ""
                                        val mnc = subscriptionInfo.mncString ?: ""
                                        // Joins MCC and MNC, e.g. "208" and "01" give "20801". A
                                        // missing part contributes an empty string, so when both
                                        // are missing the code is empty.
                                        val operatorCode = "$mcc$mnc"
                                        
                                        // Si le numéro est toujours vide, on le marque comme tel
                                        if (phoneNumber.isEmpty()) {
                                            // After this line phoneNumber is not empty, so Dart
                                            // receives Non disponible instead of an empty string.
                                            phoneNumber = "Non disponible"
                                            Log.w(TAG, "Impossible de récupérer le numéro de téléphone pour la SIM $slotIndex")
                                        }

                                        Log.d(TAG, "SIM trouvée: slot=$slotIndex, id=$subscriptionId, carrier=$carrierName, number=$phoneNumber")

                                        // slotIndex and subscriptionId are sent as strings,
                                        // matching the fallback entry's "0" values.
                                        simCards.add(
                                            hashMapOf(
                                                "id" to "sim${slotIndex + 1}",
                                                "name" to displayName,
                                                "number" to phoneNumber,
                                                "operator" to carrierName,
                                                "operatorCode" to operatorCode,
                                                "slotIndex" to slotIndex.toString(),
                                                "subscriptionId" to subscriptionId.toString(),
                                                "countryIso" to countryIso
                                            )
                                        )
                                    }
                                }
                            } catch (e: SecurityException) {
                                // A SecurityException stops the loop. Entries added before it stay
                                // in simCards and are still returned.
                                Log.e(TAG, "SecurityException lors de l'accès aux SIM: ${e.message}", e)
                            }
                            
                            Log.d(TAG, "Nombre total de cartes SIM détectées: ${simCards.size}")
                        }
                    }
                } catch (e: Exception) {
                    // Catches any other failure during detection, so the success reply below still
                    // goes out with what was collected.
                    Log.e(TAG, "Erreur lors de la détection des cartes SIM: ${e.message}", e)
                    e.printStackTrace()
                }
                
                // On every path that reaches this line, getSimCards replies success with a list,
                // which may be empty.
                result.success(simCards)
            } else {
                result.notImplemented()
            }
            }
            else -> {
                // Kinds other than 0 serve only these service-control methods.
                when (call.method) {
            "startBackgroundService" -> {
                val token = call.argument<String>("token")
                val baseUrl = call.argument<String>("baseUrl")
                // token and baseUrl must both be non-empty. Otherwise the call fails with
                // invalid_arguments and no intent is sent.
                if (token.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
                    result.error(
                        "invalid_arguments", "token et baseUrl sont requis", null
                    )
                    return
                }
                // Defaults apply when Dart omits an argument: 5 for intervalSeconds, 60 for
                // idleIntervalSeconds and -1 for subscriptionId. They are passed to the service as
                // extras with those same names.
                val intervalActive = call.argument<Int>("intervalSeconds") ?: 5
                val intervalIdle = call.argument<Int>("idleIntervalSeconds") ?: 60
                val subscriptionId = call.argument<Int>("subscriptionId") ?: -1

                val intent = Intent(activity, SmsProcessingService::class.java).apply {
                    action = "START_SERVICE"
                    putExtra("token", token)
                    putExtra("baseUrl", baseUrl)
                    putExtra("intervalSeconds", intervalActive)
                    putExtra("idleIntervalSeconds", intervalIdle)
                    putExtra("subscriptionId", subscriptionId)
                }
                // From Android O (API 26) a service started this way must go through
                // startForegroundService; older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(activity, intent)
                } else {
                    activity.startService(intent)
                }
                result.success(null)
            }
            "stopBackgroundService" -> {
                // Stopping sends an intent with action STOP_SERVICE through startService, not
                // through stopService.
                val intent = Intent(activity, SmsProcessingService::class.java).apply {
                    action = "STOP_SERVICE"
                }
                activity.startService(intent)
                result.success(null)
            }
            "requestIgnoreBatteryOptimizations" -> {
                // Asks for this package through a package: URI. If starting that screen throws,
                // the general optimization settings list is opened instead. Either way the reply
                // is success and does not say whether the user agreed.
                try {
                    // Demander à l'utilisateur d'ignorer les optimisations de batterie pour l'application
                    @Suppress("BatteryLife")
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // Fallback : ouvrir les réglages généraux d'optimisation
                    val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    activity.startActivity(fallback)
                }
                result.success(null)
            }
            "getServiceStatus" -> {
                // Snapshot of values read from SmsProcessingService. Some keys differ from the
                // source names: unauthorized becomes tokenRejected and pendingCount becomes
                // unconfirmedStatuses. lastSentDate is sent as null when the timestamp is not
                // above 0.
                val status = hashMapOf<String, Any?>(
                    "running" to SmsProcessingService.isRunning,
                    "sentCount" to SmsProcessingService.sentCount,
                    "failedCount" to SmsProcessingService.failedCount,
                    "lastSentDate" to SmsProcessingService.lastSentTimestamp
                        .takeIf { it > 0L },
                    "lastError" to SmsProcessingService.lastError,
                    "tokenRejected" to SmsProcessingService.unauthorized,
                    "unconfirmedStatuses" to SmsProcessingService.pendingCount
                )
                result.success(status)
            }
            "isIgnoringBatteryOptimizations" -> {
                // Replies with a Boolean telling whether this package is exempt from battery
                // optimizations.
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(
                    pm.isIgnoringBatteryOptimizations(activity.packageName)
                )
            }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
