package com.calvemex.moonapp.api

import android.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Çok host'lu dayanıklılık: AppConfig.API_BASE_URLS listesindeki adresleri sırayla
 * dener; host'a ulaşılamazsa veya 500 ve üzeri / JSON olmayan bir cevap dönerse sonraki
 * host'a düşer. REST çağrısı başına en çok liste kadar deneme yapar. İlk başarılı host
 * bir sonraki istekte öncelikli tutulur.
 */
class HostFailoverInterceptor(baseUrls: List<String>) : Interceptor {

    /**
     * Blank and repeated entries are dropped, and order is kept, so index 0 is the primary.
     * toHttpUrl throws on a malformed entry.
     */
    private val bases: List<HttpUrl> = baseUrls
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .map { it.toHttpUrl() }

    @Volatile private var preferred = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Tek (veya hiç) host yoksa failover gereksiz; olduğu gibi ilerlet.
        if (bases.size < 2) return chain.proceed(request)

        // Read once so that a concurrent change of preferred can't shift the rotation mid-loop.
        // With 3 hosts and preferred 2, the order tried is 2, 0, 1.
        val start = preferred
        val primary = bases[0]
        var lastError: IOException? = null

        for (i in bases.indices) {
            val idx = (start + i) % bases.size
            val targetBase = bases[idx]
            val newUrl = rebase(request.url, primary, targetBase)
            val newRequest = request.newBuilder().url(newUrl).build()
            try {
                val response = chain.proceed(newRequest)
                val isJson = response.header("Content-Type")?.contains("json", true) == true
                // A JSON 4xx counts as good and is returned as is. A non-JSON reply, even a 200,
                // moves on to the next host.
                val good = response.code < 500 && isJson
                // Son host'taysa veya cevap geçerliyse olduğu gibi dön.
                if (good || i == bases.size - 1) {
                    if (good && preferred != idx) {
                        Log.i(TAG, "Çalışan API adresi: ${targetBase.host}")
                        preferred = idx
                    }
                    return response
                }
                Log.w(TAG, "${targetBase.host} geçersiz cevap (${response.code}, " +
                    "${response.header("Content-Type")}), sonraki adres deneniyor")
                // Closed so the discarded attempt releases its connection before the next proceed.
                response.close()
            } catch (e: IOException) {
                lastError = e
                Log.w(TAG, "${targetBase.host} ulaşılamadı: ${e.message}")
            }
        }
        // Reached only when the last host threw. Bad responses from earlier hosts were already
        // closed.
        throw lastError ?: IOException("Hiçbir API adresine ulaşılamadı")
    }

    /** Uç noktanın path'indeki `primary` öneki `target` ile değiştirilir. */
    private fun rebase(url: HttpUrl, primary: HttpUrl, target: HttpUrl): HttpUrl {
        if (target == primary && url.host == primary.host) return url
        val primaryPath = primary.encodedPath
        // With primary path /api/, request /api/buttons.php and target path /v2/, the result is
        // /v2/buttons.php.
        val rel = if (url.encodedPath.startsWith(primaryPath))
            url.encodedPath.removePrefix(primaryPath)
        else
            url.encodedPath.trimStart('/')
        return url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .encodedPath(target.encodedPath + rel)
            .build()
    }

    companion object {
        private const val TAG = "HostFailover"
    }
}
