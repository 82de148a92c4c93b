package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

/**
 * Body of notification_click.php. notification_id and device_token are required by the server.
 */
data class NotificationClickRequest(
    @SerializedName("notification_id")
    val notificationId: String,
    
    @SerializedName("device_token")
    val deviceToken: String,
    
    @SerializedName("click_data")
    val clickData: NotificationClickPayload
)
