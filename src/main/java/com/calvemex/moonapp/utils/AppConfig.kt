package com.calvemex.moonapp.utils

import java.util.Properties

/**
 * API addresses and key, read from app.properties, which ships with the main code.
 */
object AppConfig {

    internal val settings = Properties().apply {
        AppConfig::class.java.getResourceAsStream("/app.properties")?.use { load(it) }
    }

    /** Comma-separated in the settings; HostFailoverInterceptor tries them in this order. */
    val API_BASE_URLS: List<String> = settings.getProperty("api.base_urls", "").split(",")

    val API_BASE_URL: String = API_BASE_URLS.first().trim()

    val apiKey: String
        get() = settings.getProperty("api.key", "").trim()

    fun isApiKeyValid(): Boolean = apiKey.isNotEmpty()
}
