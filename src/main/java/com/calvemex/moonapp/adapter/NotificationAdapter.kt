/*
 * Shows a list of NotificationItem rows from item_notification and passes row, image and delete
 * taps to the three callbacks, so the adapter never changes the data itself. The owner handles a
 * tap or a delete, builds the new list and passes it back through updateNotifications, which swaps
 * the whole list and rebinds every row. isRead controls both the bold title and the unread marker,
 * and a null or empty imageUrl hides the image view.
 */
package com.calvemex.moonapp.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvemex.moonapp.R
import com.calvemex.moonapp.model.NotificationItem
import com.calvemex.moonapp.utils.ImageLoader

/**
 * Lists saved notifications. An unread item shows a marker and a bold title; the image shows
 * only when the item has an imageUrl.
 */
class NotificationAdapter(
    private var notifications: List<NotificationItem>,
    private val onNotificationClick: (NotificationItem) -> Unit,
    private val onDeleteClick: (NotificationItem) -> Unit,
    private val onImageClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Looks up each child view once, when the row is inflated, so each bind only sets values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val unreadIndicator: View = view.findViewById(R.id.unreadIndicator)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val messageText: TextView = view.findViewById(R.id.messageText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val notificationImage: ImageView = view.findViewById(R.id.notificationImage)
        val deleteButton: View = view.findViewById(R.id.deleteButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        holder.titleText.text = notification.title
        // The typeface is set in both branches because a recycled row may still have the bold
        // style of an unread item bound to it before.
        holder.titleText.setTypeface(null, if (notification.isRead) Typeface.NORMAL else Typeface.BOLD)
        holder.messageText.text = notification.message
        holder.dateText.text = notification.date
        // INVISIBLE keeps the marker's space in the layout, where GONE would remove it.
        holder.unreadIndicator.visibility = if (notification.isRead) View.INVISIBLE else View.VISIBLE

        val imageUrl = notification.imageUrl
        // Null and empty URLs both hide the image, so a recycled row that showed an image before
        // is hidden again here.
        if (imageUrl.isNullOrEmpty()) {
            holder.notificationImage.visibility = View.GONE
        } else {
            holder.notificationImage.visibility = View.VISIBLE
            ImageLoader.load(holder.notificationImage, imageUrl)
            // Each listener captures this position's item, and the next bind of the row replaces
            // it.
            holder.notificationImage.setOnClickListener { onImageClick(notification) }
        }
        holder.itemView.setOnClickListener { onNotificationClick(notification) }
        holder.deleteButton.setOnClickListener { onDeleteClick(notification) }
    }

    /** Takes a copy, so later changes to the caller's list show only through another update. */
    fun updateNotifications(notifications: List<NotificationItem>) {
        this.notifications = notifications.toList()
        // The new list is not compared with the old one, so every row is rebound. For example,
        // deleting the first of two items leaves getItemCount at 1, and row 0 is rebound to the
        // item that remains.
        notifyDataSetChanged()
    }
}
