/*
 * Runs NotificationsActivity under Robolectric against a MockWebServer that answers on the API's
 * configured port. Each test writes the saved list to notifications_prefs before the activity is
 * built, so the screen starts from that list. Rows are reached through row, which lays out the
 * RecyclerView so its view holders exist. Taps and dialog buttons are then performed, and the test
 * checks the stored list, the requests the server received and the intents the activity started.
 */
package com.calvemex.moonapp

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calvemex.moonapp.model.NotificationItem
import com.calvemex.moonapp.utils.AppConfig
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    private lateinit var server: MockWebServer

    /**
     * unread has an image and a link. The image view's visibility depends only on imageUrl being
     * non-empty, so the row shows it as VISIBLE even though the test server never serves this
     * address.
     */
    private val unread = NotificationItem(1, "Kampanya", "Yüzde 20 indirim", "http://127.0.0.1:9/a.png",
        "https://example.com/kampanya", "2026-12-01 10:00:00")
    /**
     * read has no image, no link and isRead set to true, so it covers the other branch of each row
     * rule.
     */
    private val read = NotificationItem(2, "Duyuru", "Yeni sürüm", null, null, "2026-11-30 09:00:00", isRead = true)

    /**
     * apiServer binds the configured port, so each test starts its own server and shuts it down
     * afterwards, which frees the port for the next test.
     */
    @Before fun startServer() { server = apiServer() }

    @After fun stopServer() = server.shutdown()

    /**
     * Gson writes the vararg array as a JSON array, the same form storedNotifications reads back.
     * setup brings the activity to the resumed, visible state.
     */
    private fun launch(vararg items: NotificationItem): NotificationsActivity {
        storeNotifications(Gson().toJson(items))
        return Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
    }

    /**
     * Idling first runs any updates that were posted, such as a rebind after a tap. Measuring and
     * laying out in a fixed 480 by 1600 box makes view holders exist for the first rows. The !!
     * fails the test if that position was not laid out.
     */
    private fun NotificationsActivity.row(position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 480, 1600)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.visibilityOf(id: Int) = findViewById<View>(id).visibility

    /**
     * Clicks a button on the most recent AlertDialog, then idles so the effects of its listener
     * can be seen.
     */
    private fun confirm(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Row 0 checks the unread branches and row 1 checks the read branches and the missing image.
     * With a non-empty list the empty state stays GONE.
     */
    @Test
    fun showsStoredListWithReadState() {
        val activity = launch(unread, read)

        val first = activity.row(0)
        assertEquals("Kampanya", first.text(R.id.titleText))
        assertEquals("Yüzde 20 indirim", first.text(R.id.messageText))
        assertEquals("2026-12-01 10:00:00", first.text(R.id.dateText))
        assertEquals(View.VISIBLE, first.visibilityOf(R.id.notificationImage))
        assertEquals(View.VISIBLE, first.visibilityOf(R.id.unreadIndicator))
        val second = activity.row(1)
        assertEquals("Duyuru", second.text(R.id.titleText))
        assertEquals(View.GONE, second.visibilityOf(R.id.notificationImage))
        assertEquals(View.INVISIBLE, second.visibilityOf(R.id.unreadIndicator))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyStateLayout).visibility)
    }

    @Test
    fun emptyOrUnreadableListShowsEmptyState() {
        // "{bozuk" is not valid JSON. The test expects the same empty state as for "[]" instead of
        // a crash.
        for (stored in listOf("[]", "{bozuk")) {
            storeNotifications(stored)
            val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateLayout).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.notificationsRecyclerView).visibility)
        }
    }

    /**
     * A single response is queued for the click report. The tap has to mark the item read on
     * screen and in the store, post to notification_click.php with the stored token and the item's
     * Int id written as the string "1", and start ACTION_VIEW on the action URL.
     */
    @Test
    fun tapMarksReadReportsClickAndOpensLink() {
        storeToken()
        server.enqueue(json())
        val activity = launch(unread)

        activity.row(0).performClick()

        assertEquals(View.INVISIBLE, activity.row(0).visibilityOf(R.id.unreadIndicator))
        assertTrue(storedNotifications().single().isRead)
        // takeRequest waits up to 5 seconds because the report is sent from a background thread. A
        // null result fails at the !!.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/notification_click.php", request.path)
        assertEquals(AppConfig.apiKey, request.getHeader("X-API-Key"))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"notification_id\":\"1\"") && body.contains("\"device_token\":\"token-1\"") &&
            body.contains("\"notification_type\":\"notification_click\""))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/kampanya", opened.dataString)
    }

    @Test
    fun linkThatNothingOpensShowsToast() {
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, and
        // nothing handles the link here. The test expects the screen to catch that and show the
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = launch(unread)

        activity.row(0).performClick()

        assertEquals("Link açılamadı", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageTapShowsImageFullscreen() {
        // The app's own PNG is queued twice, one for the row's thumbnail and one for the
        // fullscreen view, because each is a separate ImageLoader request.
        val png = File("src/main/res/drawable/ic_android.png").readBytes()
        repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(png))) }
        val imageUrl = server.url("/gorsel.png").toString()
        val activity = launch(unread.copy(imageUrl = imageUrl))

        activity.row(0).findViewById<View>(R.id.notificationImage).performClick()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ImageFullscreenActivity::class.java.name, opened.component!!.className)
        assertEquals(imageUrl, opened.getStringExtra("image_url"))
        val screen = Robolectric.buildActivity(ImageFullscreenActivity::class.java, opened).setup().get()
        // The bitmap is set from a background load, so waitUntil idles the main looper until the
        // drawable appears.
        waitUntil { screen.findViewById<ImageView>(R.id.fullscreenImage).drawable != null }
        // Without a URL there is nothing to show.
        val noImage = Intent(activity, ImageFullscreenActivity::class.java).putExtra("image_url", null as String?)
        assertTrue(Robolectric.buildActivity(ImageFullscreenActivity::class.java, noImage).setup().get().isFinishing)
    }

    @Test
    fun deleteAfterConfirmRemovesItemFromScreenAndStore() {
        val activity = launch(unread, read)

        activity.row(0).findViewById<View>(R.id.deleteButton).performClick()
        // Delete asks for confirmation first. Only the positive button removes the item, which
        // leaves one row in the adapter and exactly the read item in the store.
        confirm(DialogInterface.BUTTON_POSITIVE)

        assertEquals(1, activity.findViewById<RecyclerView>(R.id.notificationsRecyclerView).adapter!!.itemCount)
        assertEquals("Duyuru", activity.row(0).text(R.id.titleText))
        assertEquals(listOf(read), storedNotifications())
    }

    @Test
    fun clearAllAfterConfirmEmptiesScreenAndStore() {
        val activity = launch(unread, read)

        activity.findViewById<View>(R.id.clearAllButton).performClick()
        // The negative button has to leave both the screen and the store as they were. The
        // positive button, pressed next, has to clear both.
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notificationsRecyclerView).visibility)
        assertEquals(2, storedNotifications().size)

        activity.findViewById<View>(R.id.clearAllButton).performClick()
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateLayout).visibility)
        assertEquals(emptyList<NotificationItem>(), storedNotifications())
    }

    @Test
    fun backButtonClosesScreen() {
        // With no items, launch stores an empty JSON array.
        val activity = launch()

        activity.findViewById<View>(R.id.backButton).performClick()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun openedFromPushReportsClickAndOpensLink() {
        storeToken()
        // Two responses are queued, one for each push id's report.
        repeat(2) { server.enqueue(json()) }
        val push = Intent(RuntimeEnvironment.getApplication(), NotificationsActivity::class.java)
            .putExtra("from_notification", true)
            .putExtra("notification_title", "Kampanya")
            .putExtra("notification_message", "Yüzde 20 indirim")
            .putExtra("notification_action_url", "https://example.com/kampanya")
        // The first push, with id 41, reaches the activity when it is created. The second, with id
        // 42, arrives through newIntent after a pause.
        val controller = Robolectric.buildActivity(NotificationsActivity::class.java, push.putExtra("notification_id", "41")).setup()

        // The store changes between the two pushes. The test expects the resumed screen to show
        // the message saved meanwhile.
        storeNotifications(Gson().toJson(listOf(unread)))
        controller.pause().newIntent(Intent(push).putExtra("notification_id", "42")).resume()
        // The push that the service saved meanwhile is on the screen.
        assertEquals("Kampanya", controller.get().row(0).text(R.id.titleText))

        // The two reports run on their own threads, so they may arrive in either order.
        val bodies = List(2) { server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8() }
        // Each id has to appear in one body together with notification_click_from_push, and each
        // push starts one ACTION_VIEW for the link.
        for (id in listOf("41", "42")) {
            assertTrue(bodies.toString(), bodies.any { it.contains("\"notification_id\":\"$id\"") && it.contains("notification_click_from_push") })
            assertEquals("https://example.com/kampanya", shadowOf(controller.get()).nextStartedActivity.dataString)
        }
        // nextStartedActivity removes each intent it returns, so null here means no third activity
        // was started.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // A rotation neither reports the click again nor reopens the link.
        controller.recreate()
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
