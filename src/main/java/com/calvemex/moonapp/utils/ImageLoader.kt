package com.calvemex.moonapp.utils

import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads notification images off the main thread with a plain OkHttp client: image URLs are not
 * API calls, so they skip RetrofitClient's host failover.
 */
object ImageLoader {

    private val client = OkHttpClient()

    fun load(imageView: ImageView, url: String) {
        // A recycled view may be bound to another URL before this one arrives; the tag tells.
        imageView.tag = url
        imageView.setImageDrawable(null)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bitmap = client.newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) BitmapFactory.decodeStream(it.body.byteStream()) else null
                }
                withContext(Dispatchers.Main) {
                    if (bitmap != null && imageView.tag == url) imageView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                Log.e("ImageLoader", "Görsel yüklenemedi: $url", e)
            }
        }
    }
}
