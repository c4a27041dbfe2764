/*
 * Turns Firebase Cloud Messaging traffic into app broadcasts and system notifications. A refreshed
 * token is rebroadcast as a package-restricted "onNewToken" intent, which reaches the receiver
 * that PushNotificationUtils builds and registers. For each message, the data map is parsed into a
 * Payload and the shared channel is created. A PendingIntent to MainActivity carrying that Payload
 * is built, the oldest active notification is cancelled if the limit is reached, and then an alarm
 * or remote-portal notification is posted.
 */
package com.bosch.onsite

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections
import kotlin.math.abs
import kotlin.random.Random
import platform.android.java.Payload

private const val CHANNEL_ID = "vsc_channel"

class VSCFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called if a new token has been received.
     *
     * @param token The updated token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The action string and the "token" extra must match the IntentFilter and getStringExtra
        // key used in PushNotificationUtils; setPackage keeps delivery inside this app, matching
        // the not-exported registration.
        val intent = Intent("onNewToken")
        intent.setPackage(packageName)
        intent.putExtra("token", token)
        sendBroadcast(intent)
    }

    /**
     * This method is called when the service inherited from FirebaseMessagingService is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        PushNotificationUtils.myPushNotificationReceiver?.let {
            // Failures while unregistering are printed and swallowed so service teardown still
            // completes.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when a push notification is received.
     *
     * @param remoteMessage Object represents the message from Firebase as received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            val notificationManager =
                this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The same random value is the notification id and the PendingIntent request code, so
            // each notification gets its own PendingIntent and FLAG_UPDATE_CURRENT does not
            // overwrite the payload of an earlier one.
            val notificationId = abs(Random.nextInt())
            val payload = PushNotificationUtils.getParsedPayload(remoteMessage = remoteMessage)
            // Every message uses the same CHANNEL_ID, so repeated calls keep a single channel
            // whose name comes from the payload or falls back to DEFAULT_CHANNEL_NAME.
            createNotificationChannel(
                notificationManager = notificationManager,
                channelName = payload.alarmChannelName,
            )
            val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                getNotificationIntent(
                    payload = payload,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Trimming runs before the new notification is posted, so the count stays at the limit
            // instead of exceeding it.
            removeActiveNotificationsIfNecessary(notificationManager = notificationManager)
            // A payload with an alarmId always takes the alarm path, even if it also has the
            // remote-portal ids; a payload with neither posts nothing.
            if (payload.alarmId != null) {
                displayNotification(
                    notificationManager = notificationManager,
                    notificationId = notificationId,
                    payload = payload,
                    pendingIntent = pendingIntent,
                )
            } else if (payload.notificationId != null && payload.systemId != null) {
                Log.v("VideoSecurity", "RemotePortal Notification")
                displayRemotePortalNotification(
                    notificationManager = notificationManager,
                    notificationId = notificationId,
                    payload = payload,
                    remoteMessage = remoteMessage,
                    pendingIntent = pendingIntent,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Orders by ascending postTime, so after sorting the first element is the oldest notification.
     */
    private val compareNotificationByPostTime =
        kotlin.Comparator<StatusBarNotification> { n1, n2 ->
            n1.postTime.compareTo(n2.postTime)
        }

    private fun removeActiveNotificationsIfNecessary(notificationManager: NotificationManager) {
        val activeNotifications = ArrayList<StatusBarNotification>()
        activeNotifications.addAll(
            notificationManager.activeNotifications
                .toCollection(ArrayList()),
        )
        // MIN_NOTIFICATIONS is 0, so this returns whenever fewer than 21 notifications are active;
        // with 21 active, the oldest one is cancelled and posting the new one brings the count
        // back to 21.
        if (activeNotifications.size >= MIN_NOTIFICATIONS &&
            activeNotifications.size < MAX_NOTIFICATIONS
        ) {
            return
        }
        Collections.sort(activeNotifications, compareNotificationByPostTime)
        if (activeNotifications.isNotEmpty()) {
            val cancelNotification = activeNotifications.first()
            // Cancels by id only, without a tag.
            notificationManager.cancel(cancelNotification.id)
        }
    }

    private fun displayNotification(
        notificationManager: NotificationManager,
        notificationId: Int,
        payload: Payload,
        pendingIntent: PendingIntent,
    ) {
        // Alarm notifications show the site name as title and the channel name as text; their
        // group key differs from the remote-portal group, so the two kinds are grouped separately.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(payload.siteName)
            setContentText(payload.alarmChannelName)
            setPriority(NotificationCompat.PRIORITY_MAX)
            setSmallIcon(R.drawable.ic_notification)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setAutoCancel(true)
            setGroup("group_them")
            setContentIntent(pendingIntent)
        }
        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    private fun displayRemotePortalNotification(
        notificationManager: NotificationManager,
        notificationId: Int,
        payload: Payload,
        remoteMessage: RemoteMessage,
        pendingIntent: PendingIntent,
    ) {
        val message = remoteMessage.notification

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            // Falls back to fixed placeholder text when the message's notification block or its
            // title or body is missing.
            setContentTitle(if (message?.title != null) message.title else "no title")
            setContentText(if (message?.body != null) message.body else "no body")
            setPriority(NotificationCompat.PRIORITY_MAX)
            setSmallIcon(R.drawable.ic_notification)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setAutoCancel(true)
            setGroup("group_them_rp")
            setContentIntent(pendingIntent)
        }
        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    private fun getNotificationIntent(payload: Payload): Intent {
        // The payload is stored under the "payload" key, which PushNotificationUtils.getAlarmId
        // and getRemotePortalIds read back as a Serializable; CLEAR_TOP reuses an existing
        // MainActivity instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(PAYLOAD, payload)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }

    private fun createNotificationChannel(
        notificationManager: NotificationManager,
        channelName: String?,
    ) {
        // High importance lets these notifications appear as heads-up, and the lights setting
        // makes the LED glow green on devices that have one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            channelName ?: DEFAULT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableLights(true)
            lightColor = Color.GREEN
        }
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        private const val MIN_NOTIFICATIONS = 0
        private const val MAX_NOTIFICATIONS = 21
        private const val PAYLOAD = "payload"
        private const val DEFAULT_CHANNEL_NAME = "vscChannel"
    }
}
