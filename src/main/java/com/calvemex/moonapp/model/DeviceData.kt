package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

/**
 * The device as register_device.php stored it, with the fields that the app sends.
 */
data class DeviceData(
    @SerializedName("device_token")
    val deviceToken: String?,
    
    @SerializedName("device_type")
    val deviceType: String?,
    
    @SerializedName("app_version")
    val appVersion: String?,
    
    @SerializedName("device_model")
    val deviceModel: String?,
    
    @SerializedName("os_version")
    val osVersion: String?
)
