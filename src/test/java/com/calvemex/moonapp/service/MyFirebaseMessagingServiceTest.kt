/*
 * Calls MyFirebaseMessagingService's callbacks directly, as FCM would, and checks three kinds of
 * output: the token and saved list in SharedPreferences, the notification posted to
 * NotificationManager, and the requests the API server receives. Only tests that call storeToken
 * have a token. The blank-key test sets api.key through AppConfig.settings and restores it in
 * finally, so later tests keep the real key.
 */
package com.calvemex.moonapp.service

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.calvemex.moonapp.NotificationsActivity
import com.calvemex.moonapp.apiServer
import com.calvemex.moonapp.json
import com.calvemex.moonapp.prefs
import com.calvemex.moonapp.storeToken
import com.calvemex.moonapp.storedNotifications
import com.calvemex.moonapp.utils.AppConfig
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private lateinit var server: MockWebServer
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Before fun startServer() { server = apiServer() }

    @After fun stopServer() = server.shutdown()

    /**
     * The message carries only data keys, and the id is a string, as it would be in an FCM
     * payload.
     */
    private fun push(id: String, title: String = "Kampanya") = RemoteMessage(Bundle().apply {
        putString("notification_id", id)
        putString("title", title)
        putString("message", "Yüzde 20 indirim")
        putString("action_url", "https://example.com/kampanya")
    })

    @Test
    fun newTokenIsStoredAndDeviceRegistered() {
        server.enqueue(json("""{"success":true,"message":"ok","data":{"device_token":"token-9"}}"""))

        // onNewToken has to store the token and send register_device.php with device_type android
        // and the new token.
        service.onNewToken("token-9")

        assertEquals("token-9", prefs("firebase_prefs").getString("firebase_token", null))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/register_device.php", request.path)
        assertEquals(AppConfig.apiKey, request.getHeader("X-API-Key"))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"device_token\":\"token-9\"") && body.contains("\"device_type\":\"android\""))
    }

    @Test
    fun pushIsSavedPostedAndReported() {
        storeToken()
        server.enqueue(json())

        // For id 7 the service has to save it as Int 7 and post the notification on
        // moon_app_channel. It also has to report notification_opened with the stored token.
        service.onMessageReceived(push("7"))

        val saved = storedNotifications().single()
        assertEquals(7, saved.id)
        assertEquals("Kampanya", saved.title)
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(notificationManager).allNotifications.single()
        assertEquals("moon_app_channel", posted.channelId)
        // savedIntent is the intent inside the PendingIntent, so its extras are what
        // NotificationsActivity gets when the user taps.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationsActivity::class.java.name, tap.component!!.className)
        assertEquals("7", tap.getStringExtra("notification_id"))
        assertEquals("https://example.com/kampanya", tap.getStringExtra("notification_action_url"))
        assertTrue(tap.getBooleanExtra("from_notification", false))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/notification_click.php", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"notification_id\":\"7\"") && body.contains("\"device_token\":\"token-1\"") &&
            body.contains("\"notification_type\":\"notification_opened\""))
    }

    @Test
    fun nothingIsSentWithoutTokenOrWithBlankKey() {
        // There is no token, so the push is still saved but no report may go out. One second is
        // the wait for any request.
        service.onMessageReceived(push("7"))
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(1, storedNotifications().size)

        val key = AppConfig.apiKey
        // AppConfig.apiKey trims a single space to empty, so isApiKeyValid returns false, and the
        // test expects no registration request.
        AppConfig.settings.setProperty("api.key", " ")
        try {
            service.onNewToken("token-9")
            assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        } finally {
            AppConfig.settings.setProperty("api.key", key)
        }
    }

    @Test
    fun sameIdIsReplacedInPlaceAndListKeepsNewest50() {
        // 51 pushes are one more than the limit of 50. Id 1, the oldest, drops out, and the newest
        // comes first, giving 51 down to 2. Sending 30 again keeps its position and replaces only
        // its title.
        for (id in 1..51) service.onMessageReceived(push("$id"))
        service.onMessageReceived(push("30", "Güncellendi"))

        val saved = storedNotifications()
        assertEquals((51 downTo 2).toList(), saved.map { it.id })
        assertEquals("Güncellendi", saved.single { it.id == 30 }.title)
        // Each posted notification opens its own message.
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The comparison is between sets because id 30 was posted twice. Id 1 still has a posted
        // notification even though it left the saved list.
        val taps = shadowOf(notificationManager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        assertEquals((1..51).map { "$it" }.toSet(), taps.map { it.getStringExtra("notification_id") }.toSet())
    }
}
