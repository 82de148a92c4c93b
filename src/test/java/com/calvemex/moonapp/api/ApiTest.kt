/*
 * Checks the API layer against MockWebServer. One test checks that RetrofitClient's service calls
 * buttons.php with the key header and maps the JSON into ButtonItem. The other checks how
 * HostFailoverInterceptor moves a request across a list of base URLs. The failover test builds its
 * own OkHttpClient with only that interceptor and three servers, one already shut down, and traces
 * which host each call lands on and in what order.
 */
package com.calvemex.moonapp.api

import com.calvemex.moonapp.apiServer
import com.calvemex.moonapp.json
import com.calvemex.moonapp.model.ButtonItem
import com.calvemex.moonapp.utils.AppConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun getButtonsParsesButtonItems() {
        val server = apiServer()
        server.enqueue(json("""{"success":true,"message":null,"data":[{"id":3,"title":"Site",
            "description":null,"url":"https://example.com","icon_url":null,"open_in_external_browser":true}]}"""))
        try {
            val response = runBlocking { RetrofitClient.apiService.getButtons(AppConfig.apiKey) }

            assertEquals(listOf(ButtonItem(3, "Site", null, "https://example.com", null, true)), response.data)
            val request = server.takeRequest()
            assertEquals("/api/buttons.php", request.path)
            assertEquals(AppConfig.apiKey, request.getHeader("X-API-Key"))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun failoverTriesHostsInOrderAndPrefersTheOneThatWorked() {
        // This server is started and then shut down, so its port refuses connections. It is both
        // the first base URL and the host every call names.
        val down = MockWebServer().apply { start(); shutdown() }
        val second = MockWebServer()
        val third = MockWebServer()
        val client = OkHttpClient.Builder()
            .addInterceptor(HostFailoverInterceptor(listOf("${down.url("/api/")}", "${second.url("/v2/")}", "${third.url("/")}")))
            .build()
        // Every call names the down host, and the interceptor rewrites it for each base URL,
        // keeping the path after the base. For example, /api/buttons.php becomes /v2/buttons.php
        // on the second host and /buttons.php on the third.
        fun call() = client.newCall(Request.Builder().url(down.url("/api/buttons.php")).build()).execute().use { it.body.string() }

        // The test expects an HTML reply to count as a failure, like the refused connection, so
        // the first call ends on the third host.
        second.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>bakım</html>"))
        third.enqueue(json("""{"host":3}"""))
        assertEquals("""{"host":3}""", call())
        assertEquals("/v2/buttons.php", second.takeRequest().path)
        assertEquals("/buttons.php", third.takeRequest().path)

        // The third host worked, so it goes first; its 500 wraps round to the first and second.
        third.enqueue(MockResponse().setResponseCode(500).setHeader("Content-Type", "application/json"))
        second.enqueue(json("""{"host":2}"""))
        assertEquals("""{"host":2}""", call())
        // Counts so far: third got 2 requests (the earlier success and this 500), and second got 2
        // (the HTML page and this success).
        assertEquals(2, third.requestCount)
        assertEquals(2, second.requestCount)

        second.enqueue(json("""{"host":2}"""))
        assertEquals("""{"host":2}""", call())
        // second worked last, so it now goes first, and third is not asked again.
        assertEquals(2, third.requestCount)
        second.shutdown()
        third.shutdown()
    }
}
