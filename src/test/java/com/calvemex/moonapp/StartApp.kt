package com.calvemex.moonapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calvemex.moonapp.api.RetrofitClient
import com.calvemex.moonapp.service.MyFirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, as the README says; no default test run picks it up
 * (`mvn -B test -Dtest=StartApp`). It does FCM's part: the token and the push message come from
 * -Dtoken, -Dtitle, -Dmessage, -Dnotification_id, -Dimage_url and -Daction_url. Then it starts
 * the manifest's MAIN/LAUNCHER activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN")
            .putExtra("token", System.getProperty("token", "demo-token")))
        val push = Intent("com.google.android.c2dm.intent.RECEIVE")
        for (key in listOf("title", "message", "notification_id", "image_url", "action_url")) {
            System.getProperty(key)?.let { push.putExtra(key, it) }
        }
        service.handleIntent(push)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("=== ${activity.javaClass.simpleName} ===")
        printView(activity.window.decorView, "")

        // The registration and the push report run in the background: let them reach the API.
        val dispatcher = RetrofitClient.okHttpClient.dispatcher
        Thread.sleep(500)
        while (dispatcher.runningCallsCount() > 0) Thread.sleep(100)
    }

    private fun printView(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> println("$indent${view.text}")
            is ImageView -> if (view.drawable != null) println("$indent[görsel]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
