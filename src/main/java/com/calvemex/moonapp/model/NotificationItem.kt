package com.calvemex.moonapp.model

/**
 * One saved push message. Gson stores the list of them in notifications_prefs under
 * saved_notifications; date is the local time the message arrived, as yyyy-MM-dd HH:mm:ss.
 */
data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String,
    val imageUrl: String?,
    val actionUrl: String?,
    val date: String,
    val isRead: Boolean = false
)
