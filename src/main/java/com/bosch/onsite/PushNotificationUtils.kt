package com.bosch.onsite

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import java.io.Serializable
import platform.android.java.Payload

/**
 * @suppress
 */
object PushNotificationUtils {
    /**
     * Holds at most one receiver. initializeBroadcastReceiver creates it only while this is null,
     * registerBroadCastReceiver does nothing until it exists, and MainActivity's onDestroy
     * unregisters and clears it.
     */
    @JvmStatic
    var myPushNotificationReceiver: BroadcastReceiver? = null

    private const val TOPIC = "com.bosch.cbs.sitemonitor"

    // Logging tag
    private const val TAG = "vscemulator.PushNotificationUtils"

    /**
     * Requests the notification permission where the platform requires it and it is not yet granted.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    @JvmStatic
    fun askNotificationPermission(activity: Activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip both
        // the check and the request.
        if (shouldAskForPermissions()) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The activity's permission result callback receives request code 1.
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    @JvmStatic
    fun initFirebase() {
    }

    fun shouldAskForPermissions(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * The typed getSerializableExtra overload exists only from API 33. Older versions use the
     * untyped call with a safe cast, so a value of another type yields null instead of throwing.
     */
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            getSerializableExtra(key) as? T
        }

    /**
     * Returns the alarmID of the push notification.
     * @param intent the intent of the activity opened by the push notification
     * @return the alarm id
     */
    @JvmStatic
    fun getAlarmId(intent: Intent?): String? {
        var alarmId: String? = null
        // This is null when the intent is null, has no extras, or holds no Payload under
        // "payload".
        if (intent?.extras != null) {
            alarmId = intent.serializable<Payload>("payload")?.alarmId
        }
        return alarmId
    }

    /**
     * Get remote portal IDs.
     */
    @JvmStatic
    fun getRemotePortalIds(intent: Intent?): Pair<String, String>? {
        var remoteNotificationId: Pair<String, String>? = null
        if (intent?.extras != null) {
            val payload = intent.serializable<Payload>("payload")
            // Both IDs must be present. A payload carrying only one of them yields null.
            if (payload != null && payload.notificationId != null && payload.systemId != null) {
                remoteNotificationId =
                    Pair(first = payload.notificationId, second = payload.systemId)
            }
        }
        return remoteNotificationId
    }

    @JvmStatic
    fun initializeBroadcastReceiver(action: (String?) -> Unit) {
        // Later calls keep the receiver until MainActivity's onDestroy drops it, so their action is not used.
        if (myPushNotificationReceiver == null) {
            myPushNotificationReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val token = intent.getStringExtra("token")
                    action(token)
                }
            }
        }
    }

    @JvmStatic
    fun registerBroadCastReceiver(context: Context) {
        val receiver = myPushNotificationReceiver
        if (receiver != null) {
            // This must match the action that VSCFirebaseMessagingService.onNewToken broadcasts.
            // Because the receiver is not exported, only broadcasts from this app reach it.
            val intentFilter = IntentFilter("onNewToken")
            context.registerReceiver(
                receiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    /**
     * A key missing from the data map leaves its field null.
     */
    fun getParsedPayload(remoteMessage: RemoteMessage): Payload {
        return Payload(
            appId = remoteMessage.data["appId"],
            siteName = remoteMessage.data["siteName"],
            alarmId = remoteMessage.data["alarmId"],
            alarmScenarioName = remoteMessage.data["alarmScenarioName"],
            alarmChannelName = remoteMessage.data["alarmChannelName"],
            notificationId = remoteMessage.data["notificationId"],
            systemId = remoteMessage.data["systemId"],
        )
    }
}
