/*
 * Shows a flat RecyclerView list that mixes group headers and chat rooms, using view type 0 for
 * headers and 1 for rooms. submitList replaces the whole backing list and redraws every row.
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on those two codes, because
 * binding casts the holder according to the item's type. Clicking a room row passes its id and
 * name to the callback given to the constructor.
 */
package ru.cyravik.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChatListAdapter(
    private val onRoomClick: (Long, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<ChatListItem>()

    /**
     * There is no diffing, so every call rebinds all rows. The new items are copied into the
     * adapter's own list, so later changes to the caller's list are not seen.
     */
    fun submitList(newItems: List<ChatListItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ChatListItem.Header -> 0
        is ChatListItem.Room -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than 0 gets the room layout.
        return if (viewType == 0) {
            HeaderVH(inflater.inflate(R.layout.item_chat_group_header, parent, false))
        } else {
            RoomVH(inflater.inflate(R.layout.item_chat_room, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is ChatListItem.Header) (holder as HeaderVH).bind(item)
        else if (item is ChatListItem.Room) (holder as RoomVH).bind(item)
    }

    override fun getItemCount() = items.size

    inner class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.header_title)
        fun bind(item: ChatListItem.Header) { title.text = item.title }
    }

    inner class RoomVH(view: View) : RecyclerView.ViewHolder(view) {
        private val icon = view.findViewById<TextView>(R.id.room_icon)
        private val name = view.findViewById<TextView>(R.id.room_name)
        private val count = view.findViewById<TextView>(R.id.room_count)
        private val time = view.findViewById<TextView>(R.id.room_time)
        fun bind(item: ChatListItem.Room) {
            icon.text = item.icon
            name.text = item.name

            // Если есть непрочитанные — показываем бейдж
            if (item.unreadCount > 0) {
                // Unread messages take priority and get the badge background. Otherwise the total
                // message count is shown as plain text.
                count.text = item.unreadCount.toString()
                count.visibility = View.VISIBLE
                count.setBackgroundResource(R.drawable.badge_background)
            } else if (item.messageCount > 0) {
                count.text = item.messageCount.toString()
                count.visibility = View.VISIBLE
                // The background must be cleared because holders are reused and may still carry
                // the badge from a room with unread messages.
                count.background = null
            } else {
                // The counter is hidden when neither count is positive.
                count.visibility = View.GONE
            }

            time.text = formatTime(item.lastMessageAt)
            // The listener is set on every bind so that a recycled row reports the room it
            // currently shows.
            itemView.setOnClickListener { onRoomClick(item.id, item.name) }
        }
        /**
         * Returns the five characters after the first "T", so a timestamp whose time part starts
         * 14:37:05 yields "14:37". Input without a "T" gives an empty string.
         */
        private fun formatTime(iso: String): String {
            if (iso.isBlank()) return ""
            return try {
                iso.substringAfter("T", "").take(5)
            } catch (_: Exception) { "" }
        }
    }
}
