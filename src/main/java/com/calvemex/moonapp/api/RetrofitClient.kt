/*
 * Builds one shared OkHttp client, Gson instance and Retrofit instance, and exposes the ApiService
 * generated from them. Retrofit and apiService are created lazily on first access.
 */
package com.calvemex.moonapp.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvemex.moonapp.utils.AppConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE // Logları tamamen devre dışı bırak
    }
    
    /**
     * The failover interceptor is added first, so it runs outermost and passes each attempt to the
     * next host on through the logging interceptor.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(HostFailoverInterceptor(AppConfig.API_BASE_URLS))
        .addInterceptor(loggingInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * Lenient parsing tolerates slightly malformed JSON, and serializeNulls writes null fields
     * instead of omitting them.
     */
    internal val gson: Gson = GsonBuilder()
        .setLenient()
        .serializeNulls()
        .disableHtmlEscaping()
        .create()
    
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.API_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
    
    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
