/*
 * Gson model for the registerDevice reply: a success flag, an optional message and optional device
 * data.
 */
package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

data class DeviceRegistrationResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("message")
    val message: String?,
    
    @SerializedName("data")
    val data: DeviceData?
)
