/*
 * Gson model of one server-defined button. The id, title and url fields are declared non-null,
 * while description and icon_url may be null.
 */
package com.calvemex.moonapp.model

import com.google.gson.annotations.SerializedName

data class ButtonItem(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("title")
    val title: String,
    
    @SerializedName("description")
    val description: String?,
    
    @SerializedName("url")
    val url: String,
    
    @SerializedName("icon_url")
    val iconUrl: String?,
    
    @SerializedName("open_in_external_browser")
    val openInExternalBrowser: Boolean = false
)
