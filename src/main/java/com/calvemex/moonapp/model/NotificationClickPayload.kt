package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

/**
 * What happened to a notification, sent inside NotificationClickRequest. notificationType and
 * source tell where the click or report came from.
 */
data class NotificationClickPayload(
    @SerializedName("notification_type")
    val notificationType: String,
    
    @SerializedName("timestamp")
    val timestamp: Long,
    
    @SerializedName("title")
    val title: String,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("action_url")
    val actionUrl: String?,
    
    @SerializedName("image_url")
    val imageUrl: String? = null,
    
    @SerializedName("source")
    val source: String
)
