/*
 * Gson model for the reply envelope: a success flag, an optional message and an optional button
 * list.
 */
package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("message")
    val message: String?,
    
    @SerializedName("data")
    val data: List<ButtonItem>?
)
