/*
 * Handles Firebase Cloud Messaging callbacks: it keeps the device token and turns each incoming
 * message into a stored record, a system notification and a server report. onNewToken writes the
 * token to the "firebase_prefs" file and registers the device in a background coroutine.
 * onMessageReceived resolves title, body and ID, then calls saveNotification, showNotification and
 * reportNotificationOpened in that order. The report reads the token that onNewToken saved, so it
 * is skipped until a token exists. The report is sent as soon as the message is processed, and
 * both network calls run only when AppConfig reports a valid API key.
 */
package com.calvemex.moonapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calvemex.moonapp.NotificationsActivity
import com.calvemex.moonapp.R
import com.calvemex.moonapp.api.RetrofitClient
import com.calvemex.moonapp.model.NotificationClickPayload
import com.calvemex.moonapp.model.NotificationClickRequest
import com.calvemex.moonapp.model.NotificationItem
import com.calvemex.moonapp.utils.AppConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FirebaseService"
        private const val CHANNEL_ID = "moon_app_channel"
        /**
         * Public, unlike the two keys above. saveNotification keeps the message history in this
         * file as one JSON array under KEY_NOTIFICATIONS.
         */
        const val PREFS_NAME = "notifications_prefs"
        const val KEY_NOTIFICATIONS = "saved_notifications"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New token: $token")

        // Save token to SharedPreferences
        val sharedPref = getSharedPreferences("firebase_prefs", Context.MODE_PRIVATE)
        // apply() writes in the background. reportNotificationOpened later reads this same key and
        // skips its report while the value is empty.
        sharedPref.edit().putString("firebase_token", token).apply()

        // Send token to server
        sendRegistrationToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "Message received: ${remoteMessage.data}")
        Log.d(TAG, "Notification received: ${remoteMessage.notification}")

        // Bildirim verilerini al
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "Yeni Bildirim"
        // Each field prefers the notification payload and falls back to the data map. A message
        // with neither title nor body shows the default title and an empty body.
        val body = remoteMessage.notification?.body ?: remoteMessage.data["message"] ?: ""
        val imageUrl = remoteMessage.data["image_url"] // Görsel URL'si
        val actionUrl = remoteMessage.data["action_url"] // Aksiyon URL'si
        // Without a "notification_id" entry, this fallback and the ones in showNotification and
        // saveNotification each read the clock separately. The stored ID, the PendingIntent extra
        // and the reported ID can then differ.
        val notificationId = remoteMessage.data["notification_id"] ?: System.currentTimeMillis().toString() // Bildirim ID'si
        // The whole data map goes to showNotification so that every key reaches the activity as an
        // Intent extra.
        val data = remoteMessage.data

        Log.d(TAG, "Bildirim verileri: title=$title, body=$body, notificationId=$notificationId")
        Log.d(TAG, "Image URL: $imageUrl, Action URL: $actionUrl")

        // Bildirimi kaydet
        saveNotification(title, body, imageUrl, actionUrl, notificationId)

        // Show notification
        showNotification(title, body, data)

        // Bildirim açıldığında sunucuya rapor gönder
        reportNotificationOpened(notificationId, title, body, actionUrl)
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appName = getString(R.string.app_name)
            val channel = NotificationChannel(
                CHANNEL_ID,
                "$appName Bildirimleri",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "$appName uygulaması bildirimleri"
            }
            // This runs on every message. Creating a channel whose ID already exists does not
            // reset the user's settings for it, so repeating the call is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        // Launch NotificationsActivity on click and pass notification data
        val intent = Intent(this, NotificationsActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP lets an
            // instance already on top receive the intent instead of a new copy being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Firebase Console'dan gelen tüm key-value çiftlerini ekle
            for ((key, value) in data) {
                // Data extras are put first. The fixed keys below are put afterwards and overwrite
                // any data entry with the same name, such as "notification_id".
                putExtra(key, value)
            }

            // Eski uyumluluk için önemli verileri de ekle
            putExtra("notification_title", title)
            putExtra("notification_message", body)
            putExtra("notification_image_url", data["image_url"] ?: "")
            putExtra("notification_action_url", data["action_url"] ?: "")
            putExtra("notification_id", data["notification_id"] ?: System.currentTimeMillis().toString())
            putExtra("from_notification", true)
        }
        // The request code comes from the notification ID, so each message keeps its own
        // PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes one whose ID is sent again.
        // FLAG_IMMUTABLE is required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            this,
            intent.getStringExtra("notification_id").hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_android)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Show notification
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun saveNotification(
        title: String,
        body: String,
        imageUrl: String?,
        actionUrl: String?,
        notificationId: String?
    ) {
        // Any failure while reading, parsing or writing is logged and swallowed. onMessageReceived
        // then still shows and reports the message.
        try {
            val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val gson = Gson()

            // Mevcut bildirimleri al
            val currentListType = object : TypeToken<List<NotificationItem>>() {}.type
            // A missing key parses as "[]", so the first message starts from an empty list.
            val currentNotifications = gson.fromJson<List<NotificationItem>>(
                sharedPref.getString(KEY_NOTIFICATIONS, "[]"),
                currentListType
            ).toMutableList()

            // Yeni bildirim nesnesi oluştur
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // Numeric IDs are used as they are. An ID that is non-numeric or beyond Int range,
            // e.g. "abc", falls back to the clock truncated to Int, so it can never match an
            // existing entry.
            val newNotification = NotificationItem(
                id = notificationId?.toIntOrNull() ?: System.currentTimeMillis().toInt(),
                title = title,
                message = body,
                imageUrl = imageUrl,
                actionUrl = actionUrl,
                date = timestamp,
                isRead = false
            )

            // Aynı ID'li bildirim varsa güncelle, yoksa başa ekle
            val existingIndex = currentNotifications.indexOfFirst { it.id == newNotification.id }
            // A repeated ID replaces its entry in place and keeps the old position. A new ID goes
            // to the front, so the list stays newest first.
            if (existingIndex != -1) {
                currentNotifications[existingIndex] = newNotification
                Log.d(TAG, "Bildirim güncellendi: $title")
            } else {
                currentNotifications.add(0, newNotification)
                Log.d(TAG, "Yeni bildirim eklendi: $title")
            }

            // Maksimum 50 bildirim tut
            if (currentNotifications.size > 50) {
                // Only one entry is dropped, the oldest at the end. Each call adds at most one, so
                // a list of 51 returns to 50 and the cap holds.
                currentNotifications.removeAt(currentNotifications.size - 1)
            }

            // SharedPreferences'a kaydet
            val notificationsJson = gson.toJson(currentNotifications)
            sharedPref.edit().putString(KEY_NOTIFICATIONS, notificationsJson).apply()

            Log.d(TAG, "Bildirim kaydedildi: $title, toplam bildirim sayısı: ${currentNotifications.size}")

        } catch (e: Exception) {
            Log.e(TAG, "Bildirim kaydedilirken hata oluştu", e)
        }
    }

    private fun sendRegistrationToServer(token: String) {
        // The scope is created here and is not tied to the service lifecycle. The registration
        // runs off the main thread and nothing waits for it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // API key kontrolü
                if (!AppConfig.isApiKeyValid()) {
                    Log.w(TAG, "API key not valid, skipping device registration")
                    return@launch
                }

                // The device model joins manufacturer and model with a space. The OS version is
                // prefixed with "Android".
                val deviceData = mapOf(
                    "device_token" to token,
                    "device_type" to "android",
                    "app_version" to "1.0.0",
                    "device_model" to Build.MANUFACTURER + " " + Build.MODEL,
                    "os_version" to "Android ${Build.VERSION.RELEASE}"
                )

                val response = RetrofitClient.apiService.registerDevice(AppConfig.apiKey, deviceData)
                // The result is only logged. The token stays saved locally either way, and there
                // is no retry.
                if (response.success) {
                    Log.d(TAG, "Device token registered successfully")
                } else {
                    Log.e(TAG, "Failed to register device token: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error registering device token", e)
            }
        }
    }

    private fun reportNotificationOpened(notificationId: String, title: String, body: String, actionUrl: String?) {
        // This is the same detached IO pattern as registration, so the report may still be running
        // after onMessageReceived returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // API key kontrolü
                if (!AppConfig.isApiKeyValid()) {
                    Log.w(TAG, "API key not valid, skipping notification opened report")
                    return@launch
                }

                // Firebase device token'ı al
                val sharedPref = getSharedPreferences("firebase_prefs", Context.MODE_PRIVATE)
                // The value stays empty until onNewToken has stored a token in this file, for
                // example on a fresh install.
                val deviceToken = sharedPref.getString("firebase_token", "") ?: ""

                if (deviceToken.isEmpty()) {
                    Log.w(TAG, "Device token is empty, skipping notification opened report")
                    return@launch
                }

                // Only the first 30 characters of the token appear in the log.
                Log.d(TAG, "Bildirim açıldı raporlanıyor: $notificationId, Token: ${deviceToken.take(30)}...")

                // The timestamp is the epoch milliseconds at report time, not at delivery.
                val clickPayload = NotificationClickPayload(
                    notificationType = "notification_opened",
                    timestamp = System.currentTimeMillis(),
                    title = title,
                    message = body,
                    actionUrl = actionUrl,
                    source = "firebase_service"
                )

                val clickRequest = NotificationClickRequest(
                    notificationId = notificationId,
                    deviceToken = deviceToken,
                    clickData = clickPayload
                )

                Log.d(TAG, "Click data gönderiliyor: $clickRequest")

                // The inner catch logs only the message of a failed request, without a stack
                // trace. The outer catch covers errors thrown before the request is made.
                try {
                    val response = RetrofitClient.apiService.trackNotificationClick(AppConfig.apiKey, clickRequest)
                    if (response.success) {
                        Log.d(TAG, "✅ Bildirim açıldı raporlandı: $notificationId")
                    } else {
                        Log.e(TAG, "❌ Bildirim açıldı raporlanamadı: ${response.message}")
                    }
                } catch (networkErr: Exception) {
                    Log.e(TAG, "❌ Ağ hatası: ${networkErr.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reporting notification opened", e)
            }
        }
    }
}
