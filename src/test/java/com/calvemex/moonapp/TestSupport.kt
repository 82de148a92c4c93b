/*
 * Shared test helpers: an API server on the configured port, JSON responses, and direct reads and
 * writes of the SharedPreferences files and keys that hold the token and the saved list. Tests use
 * them to set stored state before a screen or service runs, and to check it afterwards.
 */
package com.calvemex.moonapp

import android.content.Context
import android.os.Looper
import com.calvemex.moonapp.model.NotificationItem
import com.calvemex.moonapp.utils.AppConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The API, served at the first address of app.properties, as RetrofitClient calls it. */
fun apiServer() = MockWebServer().apply { start(AppConfig.API_BASE_URL.toHttpUrl().port) }

/**
 * The default body is a success envelope with null data, for tests that only need the call to
 * succeed.
 */
fun json(body: String = """{"success":true,"message":"ok","data":null}""") =
    MockResponse().setHeader("Content-Type", "application/json").setBody(body)

fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * commit writes before it returns, so the value is in place before the code under test reads it.
 */
fun storeToken(token: String = "token-1") = prefs("firebase_prefs").edit().putString("firebase_token", token).commit()

fun storeNotifications(json: String) = prefs("notifications_prefs").edit().putString("saved_notifications", json).commit()

/**
 * When nothing was saved, the "[]" default gives an empty list.
 */
fun storedNotifications(): List<NotificationItem> = Gson().fromJson(
    prefs("notifications_prefs").getString("saved_notifications", "[]"),
    object : TypeToken<List<NotificationItem>>() {}.type
)

/** Runs the main looper until the work that background threads post to it has done. */
fun waitUntil(condition: () -> Boolean) {
    // 100 rounds of 50 ms make the 5 seconds named in the error. The condition is checked after
    // each idle, so work posted just before still runs.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met in 5 s")
}
