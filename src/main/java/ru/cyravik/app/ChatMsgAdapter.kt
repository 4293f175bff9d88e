package ru.cyravik.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Сообщения комнаты чата (в работе). */
class ChatMsgAdapter(
    private val items: MutableList<ChatMsg>,
    private val currentUserId: () -> Long,
    private val onLongPress: (ChatMsg) -> Unit,
    private val onSelectionChanged: (Set<Long>) -> Unit,
    private val onReply: (ChatMsg) -> Unit,
) : RecyclerView.Adapter<ChatMsgAdapter.Holder>() {
    var selectionMode: Boolean = false
    val selectedIds = mutableSetOf<Long>()

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(View(parent.context))
    override fun onBindViewHolder(holder: Holder, position: Int) {}
    override fun getItemCount() = items.size
}
