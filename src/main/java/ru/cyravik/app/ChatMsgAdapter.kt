package ru.cyravik.app

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Сообщения комнаты чата (item_chat_message).
 *
 * [items] is the activity's own list, changed there in place; [currentUserId] is read on every
 * bind, so own messages (right, bubble_own, read mark) are told apart once the user is known.
 *
 * Gestures:
 * - long press on a message → [onLongPress] (the moderation dialog);
 * - tap on a message → selects it (entering selection mode) or, in selection mode, toggles it;
 *   every change goes to [onSelectionChanged] with the selected ids;
 * - swipe a message to the right → [onReply] (the row springs back).
 */
class ChatMsgAdapter(
    private val items: MutableList<ChatMsg>,
    private val currentUserId: () -> Long,
    private val onLongPress: (ChatMsg) -> Unit,
    private val onSelectionChanged: (Set<Long>) -> Unit,
    private val onReply: (ChatMsg) -> Unit,
) : RecyclerView.Adapter<ChatMsgAdapter.Holder>() {

    /** Shows the checkboxes; turning it off also clears the selection. */
    var selectionMode: Boolean = false
        set(value) {
            field = value
            if (!value) selectedIds.clear()
            notifyDataSetChanged()
        }
    val selectedIds = mutableSetOf<Long>()

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val bubble: View = v.findViewById(R.id.msg_bubble)
        val userName: TextView = v.findViewById(R.id.msg_user_name)
        val text: TextView = v.findViewById(R.id.msg_text)
        val time: TextView = v.findViewById(R.id.msg_time)
        val photo: ImageView = v.findViewById(R.id.msg_photo)
        val replyContainer: View = v.findViewById(R.id.msg_reply_container)
        val replyUser: TextView = v.findViewById(R.id.msg_reply_user)
        val replyText: TextView = v.findViewById(R.id.msg_reply_text)
        val checkbox: CheckBox = v.findViewById(R.id.msg_checkbox)
        val checkmark: TextView = v.findViewById(R.id.msg_checkmark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val msg = items[position]
        val isOwn = msg.userId == currentUserId()

        (holder.itemView as LinearLayout).gravity = if (isOwn) Gravity.END else Gravity.START
        holder.bubble.setBackgroundResource(if (isOwn) R.drawable.bubble_own else R.drawable.bubble_other)
        // Own messages carry no name, only the read mark: ✓ sent, ✓✓ read.
        holder.userName.visibility = if (isOwn) View.GONE else View.VISIBLE
        holder.userName.text = msg.userName
        holder.checkmark.visibility = if (isOwn) View.VISIBLE else View.GONE
        holder.checkmark.text = if (msg.isRead) "✓✓" else "✓"

        holder.text.text = msg.text
        holder.text.visibility = if (msg.text.isEmpty()) View.GONE else View.VISIBLE
        // "2024-05-01T14:05:33" gives "14:05", as in the room list.
        holder.time.text = msg.createdAt.substringAfter("T", "").take(5)

        if (msg.photoUrl != null) {
            holder.photo.visibility = View.VISIBLE
            Glide.with(holder.photo).load(msg.photoUrl).placeholder(R.drawable.placeholder_image)
                .centerCrop().into(holder.photo)
        } else {
            // A recycled row must not keep the previous message's photo.
            Glide.with(holder.photo).clear(holder.photo)
            holder.photo.visibility = View.GONE
        }

        holder.replyContainer.visibility = if (msg.replyToId != null) View.VISIBLE else View.GONE
        holder.replyUser.text = msg.replyToUser ?: ""
        holder.replyText.text = msg.replyToText ?: ""

        holder.checkbox.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.checkbox.isChecked = msg.id in selectedIds

        // Listeners are set on each bind, so a reused row acts on the message it now shows.
        holder.itemView.setOnClickListener { toggleSelection(msg) }
        holder.checkbox.setOnClickListener { toggleSelection(msg) }
        holder.itemView.setOnLongClickListener { onLongPress(msg); true }
    }

    override fun getItemCount() = items.size

    private fun toggleSelection(msg: ChatMsg) {
        if (!selectedIds.remove(msg.id)) selectedIds.add(msg.id)
        // The setter redraws the rows; an empty selection is ended by the listener.
        selectionMode = true
        onSelectionChanged(selectedIds.toSet())
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                val pos = vh.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return
                // The message stays in the list: the swiped row is drawn back in place.
                notifyItemChanged(pos)
                onReply(items[pos])
            }
        }).attachToRecyclerView(recyclerView)
    }
}
