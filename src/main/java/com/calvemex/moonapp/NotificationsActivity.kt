/*
 * Shows the notifications kept as a JSON array in shared preferences and lets the user open, mark
 * read, delete or clear them, while reporting clicks to a remote API. The in-memory
 * `notifications` list feeds both the adapter and every save. Each change rewrites the whole JSON
 * under "saved_notifications", and loadNotifications rebuilds the list from that JSON on create
 * and on every resume. Row taps reach handleNotificationClick through adapter callbacks, which
 * marks the item read, sends tracking on an IO coroutine and opens its link. Intents flagged
 * from_notification send their own tracking request and open their link without adding anything to
 * the list.
 */
package com.calvemex.moonapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calvemex.moonapp.adapter.NotificationAdapter
import com.calvemex.moonapp.api.RetrofitClient
import com.calvemex.moonapp.model.NotificationClickPayload
import com.calvemex.moonapp.model.NotificationClickRequest
import com.calvemex.moonapp.model.NotificationItem
import com.calvemex.moonapp.utils.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsActivity : AppCompatActivity() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var clearAllButton: TextView
    /**
     * Built in setupRecyclerView with an empty list, and it receives rows only through
     * updateNotifications.
     */
    private lateinit var notificationAdapter: NotificationAdapter
    /**
     * Owned by this activity: loadNotifications clears and refills it, so any change not passed to
     * saveNotifications is lost at the next onResume.
     */
    private val notifications = mutableListOf<NotificationItem>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        
        initViews()
        setupRecyclerView()
        // Must come after initViews and setupRecyclerView, because updateUI touches the recycler
        // view, the empty-state layout and the adapter. onResume loads again right after this.
        loadNotifications()
        setupClickListeners()
        
        // Intent'ten gelen verileri kontrol et. A screen recreated from saved state (e.g. on
        // rotation) has handled its intent already.
        if (savedInstanceState == null) handleIntentData(intent)
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored. setIntent is not called, so getIntent still returns the
        // launching intent. Unlike onCreate, this runs whatever the saved state is.
        intent?.let { handleIntentData(it) }
    }
    
    override fun onResume() {
        super.onResume()
        // Reloads what the service saved while the screen was away, so that a later save does not
        // write the old list over it.
        loadNotifications()
    }
    
    private fun initViews() {
        recyclerView = findViewById(R.id.notificationsRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        clearAllButton = findViewById(R.id.clearAllButton)
    }
    
    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each of the three callbacks routes a tap on a row back into a method of this activity.
        notificationAdapter = NotificationAdapter(
            notifications = emptyList(),
            onNotificationClick = { notification -> handleNotificationClick(notification) },
            onDeleteClick = { notification -> deleteNotification(notification) },
            onImageClick = { notification -> handleImageClick(notification) }
        )
        recyclerView.adapter = notificationAdapter
    }
    
    private fun setupClickListeners() {
        // Geri butonu
        findViewById<View>(R.id.backButton).setOnClickListener {
            finish()
        }
        
        // Tümünü temizle butonu
        clearAllButton.setOnClickListener {
            showClearAllDialog()
        }
    }
    
    private fun loadNotifications() {
        try {
            // SharedPreferences'ten kaydedilmiş bildirimleri yükle
            val sharedPreferences = getSharedPreferences("notifications_prefs", MODE_PRIVATE)
            val gson = Gson()
            // A missing key falls back to "[]", which parses to an empty list. A malformed value
            // throws and lands in the catch below.
            val json = sharedPreferences.getString("saved_notifications", "[]")
            Log.d("NotificationsActivity", "Kaydedilen bildirimler JSON: $json")
            Log.d("NotificationsActivity", "SharedPreferences dosyası: $sharedPreferences")
            
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // NotificationItem objects rather than maps.
            val type = object : TypeToken<List<NotificationItem>>() {}.type
            val savedNotifications: List<NotificationItem> = gson.fromJson(json, type)
            
            // The contents are replaced in place, so the same list instance is the one saved and
            // handed to the adapter.
            notifications.clear()
            notifications.addAll(savedNotifications)
            
            updateUI()
            Log.d("NotificationsActivity", "Bildirimler yüklendi: ${notifications.size} adet")
            notifications.forEachIndexed { index, notification ->
                Log.d("NotificationsActivity", "Bildirim $index: ID=${notification.id}, Title=${notification.title}, Message=${notification.message}")
            }
            Log.d("NotificationsActivity", "SharedPreferences anahtarları: ${sharedPreferences.all.keys}")
        } catch (e: Exception) {
            Log.e("NotificationsActivity", "Bildirimler yüklenirken hata oluştu", e)
            e.printStackTrace()
            // Hata durumunda boş liste göster
            notifications.clear()
            updateUI()
        }
    }
    
    private fun updateUI() {
        // On an empty list the adapter is not updated and keeps its old rows, but they stay
        // hidden. For example, deleting the last item hides the recycler view and shows the empty
        // state.
        if (notifications.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
            notificationAdapter.updateNotifications(notifications)
        }
    }
    
    /**
     * The order is mark read (which saves), then tracking (launched asynchronously, returns at
     * once), then opening the link. A null or empty actionUrl opens nothing.
     */
    private fun handleNotificationClick(notification: NotificationItem) {
        Log.d("NotificationsActivity", "Bildirim tıklandı: ${notification.title}")
        
        // Bildirimi okundu olarak işaretle
        markNotificationAsRead(notification)
        
        // Bildirim tıklanmasını API'ye kaydet
        trackNotificationClick(notification)
        
        // Action URL varsa tarayıcıda aç
        notification.actionUrl?.let { url ->
            if (url.isNotEmpty()) {
                try {
                    // startActivity throws when no app can handle the URI; the catch turns that
                    // into a toast instead of a crash.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("NotificationsActivity", "URL açılamadı: $url", e)
                    Toast.makeText(this, "Link açılamadı", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    private fun handleImageClick(notification: NotificationItem) {
        Log.d("NotificationsActivity", "Görsel tıklandı: ${notification.title}")

        val intent = Intent(this, ImageFullscreenActivity::class.java).apply {
            // The image URL is passed under the "image_url" key even when it is null.
            putExtra("image_url", notification.imageUrl)
        }
        startActivity(intent)
    }
    
    
    private fun trackNotificationClick(notification: NotificationItem) {
        // A fresh scope not bound to the activity lifecycle, so the request keeps running after
        // the screen finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceToken = getDeviceToken()
                // Nothing is sent when no token has been stored.
                if (deviceToken.isEmpty()) {
                    Log.w("NotificationsActivity", "Device token is empty, skipping notification click tracking")
                    return@launch
                }
                
                Log.d("NotificationsActivity", "Bildirim tıklanması kaydediliyor: ${notification.title}")
                
                val clickPayload = NotificationClickPayload(
                    notificationType = "notification_click",
                    timestamp = System.currentTimeMillis(),
                    title = notification.title,
                    message = notification.message,
                    actionUrl = notification.actionUrl,
                    source = "notifications_list"
                )
                
                val clickRequest = NotificationClickRequest(
                    notificationId = notification.id.toString(),
                    deviceToken = deviceToken,
                    clickData = clickPayload
                )
                
                Log.d("NotificationsActivity", "Click data gönderiliyor: $clickRequest")
                
                // The inner catch handles failures of the API call and logs only the message. The
                // outer catch covers errors while building the request.
                try {
                    val apiService = RetrofitClient.apiService
                    val apiKey = AppConfig.apiKey
                    val response = apiService.trackNotificationClick(apiKey, clickRequest)
                    
                    // Switches to the main thread only to log the result.
                    withContext(Dispatchers.Main) {
                        if (response.success) {
                            Log.d("NotificationsActivity", "✅ Bildirim tıklanması kaydedildi")
                        } else {
                            Log.e("NotificationsActivity", "❌ Bildirim tıklanması kaydedilemedi: ${response.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NotificationsActivity", "❌ Ağ hatası: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("NotificationsActivity", "❌ Bildirim tıklanması kaydedilirken hata oluştu", e)
            }
        }
    }
    
    private fun getDeviceToken(): String {
        val prefs = getSharedPreferences("firebase_prefs", Context.MODE_PRIVATE)
        // A null result is turned into "", so callers only need to test isEmpty.
        return prefs.getString("firebase_token", "") ?: ""
    }
    
    private fun handleIntentData(intent: Intent) {
        val title = intent.getStringExtra("notification_title")
        val message = intent.getStringExtra("notification_message")
        val imageUrl = intent.getStringExtra("notification_image_url")
        val actionUrl = intent.getStringExtra("notification_action_url")
        // Without an id extra, the current time in milliseconds becomes the id. For example,
        // 123456 ms gives "123456".
        val notificationId = intent.getStringExtra("notification_id") ?: System.currentTimeMillis().toString()
        
        // All three conditions must hold; otherwise the intent is ignored entirely. The pushed
        // notification is never added to the stored list here.
        if (intent.getBooleanExtra("from_notification", false) && title != null && message != null) {
            Log.d("NotificationsActivity", "Bildirimden gelen veri: $title, ID: $notificationId")
            
            // Bildirim tıklanmasını API'ye kaydet
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val deviceToken = getDeviceToken()
                    if (deviceToken.isEmpty()) {
                        Log.w("NotificationsActivity", "Device token is empty, skipping push notification click tracking")
                        return@launch
                    }
                    
                    val timestamp = System.currentTimeMillis()
                    // Unlike a list click, this payload also carries imageUrl and uses its own
                    // type and source values.
                    val clickPayload = NotificationClickPayload(
                        notificationType = "notification_click_from_push",
                        timestamp = timestamp,
                        title = title,
                        message = message,
                        actionUrl = actionUrl,
                        imageUrl = imageUrl,
                        source = "notifications_activity"
                    )
                    
                    val clickRequest = NotificationClickRequest(
                        notificationId = notificationId,
                        deviceToken = deviceToken,
                        clickData = clickPayload
                    )
                    
                    Log.d("NotificationsActivity", "Push bildirim tıklanması kaydediliyor: $title")
                    
                    try {
                        val apiService = RetrofitClient.apiService
                        val apiKey = AppConfig.apiKey
                        val response = apiService.trackNotificationClick(apiKey, clickRequest)
                        
                        withContext(Dispatchers.Main) {
                            if (response.success) {
                                Log.d("NotificationsActivity", "✅ Push bildirim tıklanması kaydedildi")
                            } else {
                                Log.e("NotificationsActivity", "❌ Push bildirim tıklanması kaydedilemedi: ${response.message}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("NotificationsActivity", "❌ Push bildirim ağ hatası: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.e("NotificationsActivity", "❌ Push bildirim tıklanması kaydedilirken hata oluştu", e)
                }
            }
            
            // Action URL varsa tarayıcıda aç
            if (!actionUrl.isNullOrEmpty()) {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    Log.e("NotificationsActivity", "URL açılamadı: $actionUrl", e)
                    Toast.makeText(this, "Link açılamadı", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    private fun markNotificationAsRead(notification: NotificationItem) {
        // Matches by id. If the item is no longer in the list, for example after a reload, nothing
        // is saved or redrawn.
        val index = notifications.indexOfFirst { it.id == notification.id }
        if (index != -1) {
            // copy builds a new item with only isRead changed, and it replaces the old entry at
            // the same index.
            notifications[index] = notification.copy(isRead = true)
            saveNotifications()
            notificationAdapter.updateNotifications(notifications)
        }
    }
    
    private fun deleteNotification(notification: NotificationItem) {
        AlertDialog.Builder(this)
            .setTitle("Bildirimi Sil")
            .setMessage("Bu bildirimi silmek istediğinizden emin misiniz?")
            .setPositiveButton("Sil") { _, _ ->
                notifications.removeAll { it.id == notification.id }
                saveNotifications()
                updateUI()
                Toast.makeText(this, "Bildirim silindi", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("İptal", null)
            .show()
    }
    
    private fun saveNotifications() {
        try {
            val sharedPreferences = getSharedPreferences("notifications_prefs", MODE_PRIVATE)
            val gson = Gson()
            val json = gson.toJson(notifications)
            // The whole list replaces the previous JSON. apply writes in the background, and a
            // serialization error is only logged, leaving the in-memory list unchanged.
            sharedPreferences.edit().putString("saved_notifications", json).apply()
        } catch (e: Exception) {
            Log.e("NotificationsActivity", "Bildirimler kaydedilirken hata oluştu", e)
        }
    }
    
    private fun showClearAllDialog() {
        AlertDialog.Builder(this)
            .setTitle("Tüm Bildirimleri Temizle")
            .setMessage("Tüm bildirimleri silmek istediğinizden emin misiniz?")
            .setPositiveButton("Temizle") { _, _ ->
                notifications.clear()
                saveNotifications()
                updateUI()
                Toast.makeText(this, "Tüm bildirimler temizlendi", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("İptal", null)
            .show()
    }
    
    
}
