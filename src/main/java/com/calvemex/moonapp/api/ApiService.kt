/*
 * Declares the backend calls as Retrofit suspend functions. Each one sends the caller's API key in
 * the X-API-Key header and resolves its path against the client's base URL.
 */
package com.calvemex.moonapp.api

import com.calvemex.moonapp.model.ApiResponse
import com.calvemex.moonapp.model.DeviceRegistrationResponse
import com.calvemex.moonapp.model.NotificationClickRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    
    @GET("buttons.php")
    suspend fun getButtons(@Header("X-API-Key") apiKey: String): ApiResponse
    
    /**
     * The device fields are serialized as a flat JSON object of string key-value pairs.
     */
    @POST("register_device.php")
    suspend fun registerDevice(
        @Header("X-API-Key") apiKey: String,
        @Body deviceInfo: Map<String, String>
    ): DeviceRegistrationResponse
    
    /**
     * The click reply is decoded into the same ApiResponse envelope as the button list.
     */
    @POST("notification_click.php")
    suspend fun trackNotificationClick(
        @Header("X-API-Key") apiKey: String,
        @Body clickData: NotificationClickRequest
    ): ApiResponse
}
