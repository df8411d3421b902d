package shop.arif.mobile.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import shop.arif.mobile.R
import shop.arif.mobile.SplashActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        handleReceivedRemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    private fun handleReceivedRemoteMessage(remoteMessage: RemoteMessage) {
        // Messages with no notification payload, such as data-only ones, show nothing here.
        remoteMessage.notification?.let { remoteNotification ->
            remoteNotification.imageUrl?.let { imageUrl ->
                downloadImageAndThenShowNotification(imageUrl, remoteNotification, remoteMessage.data)
            } ?: run {
                sendNotification(remoteNotification, remoteMessage.data)
            }
        }
    }

    private fun downloadImageAndThenShowNotification(
        imageUrl: Uri,
        remoteNotification: RemoteMessage.Notification,
        data: Map<String, String>? = null
    ) {
        // The notification is posted once the bitmap has loaded, or without it if the load fails.
        Glide.with(applicationContext)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    sendNotification(remoteNotification, data, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    sendNotification(remoteNotification, data)
                }

                // Nothing holds the bitmap after it is posted, so there is nothing to release.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Create and show a notification for the received FCM message.
     *
     * @param remoteNotification FCM notification payload received.
     * @param data FCM data payload, passed on as intent extras.
     * @param imageBitmap optional image shown as big picture and large icon.
     */
    private fun sendNotification(
        remoteNotification: RemoteMessage.Notification,
        data: Map<String, String>? = null,
        imageBitmap: Bitmap? = null
    ) {
        // Use intent if you want to open some activity when user tap on Notification
        val intent = Intent(this, SplashActivity::class.java)

        // clear activities above the target activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Each data entry becomes a string extra that SplashActivity can read when the user taps
        // the notification.
        data?.let {
            data.forEach { entry ->
                intent.putExtra(
                    entry.key, entry.value
                )
            }
        }

        // With FLAG_ONE_SHOT, this pending intent can be sent only once; FLAG_UPDATE_CURRENT gives
        // it this message's extras.
        val activityPendingIntent = PendingIntent.getActivity(
            this,
            0, /* Request code */
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(
            this,
            remoteNotification.channelId ?: getString(R.string.channel_id_default)
        )
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setContentTitle(remoteNotification.title)
            .setContentText(remoteNotification.body)
            .setPriority(remoteNotification.notificationPriority ?: NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(activityPendingIntent)
            .setAutoCancel(true)

        // Set BigTextStyle if no image was loaded
        if(imageBitmap != null) {
            notificationBuilder
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(imageBitmap))
                .setLargeIcon(imageBitmap)
        } else {
            notificationBuilder
                .setStyle(NotificationCompat.BigTextStyle().bigText(remoteNotification.body))
        }

        // since Android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.channel_name_default)
            val channelDescription = getString(R.string.channel_description_default)
            val channel = NotificationChannel(
                getString(R.string.channel_id_default),
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = channelDescription
            }
            // register channel
            val nm =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists does not fail; it only updates the name
            // and description, so this can run on every message.
            nm.createNotificationChannel(channel)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Because the ID is always 0, each new notification replaces the previous one.
        notificationManager.notify(
            0, /* ID of notification */
            notificationBuilder.build()
        )
    }
}
