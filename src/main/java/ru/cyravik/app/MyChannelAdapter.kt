/*
 * Shows a fixed list of blog channels as rows with an avatar, a name and a post count, and passes
 * the tapped channel to onClick. onCreateViewHolder inflates item_my_channel, and the ViewHolder
 * looks up its three views once. onBindViewHolder fills those views from channels by position. The
 * list is taken at construction and is never changed or re-notified here.
 */
package ru.cyravik.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class MyChannelAdapter(
    private val channels: List<HttpApi.BlogChannel>,
    private val onClick: (HttpApi.BlogChannel) -> Unit
) : RecyclerView.Adapter<MyChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_my_channel, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ch = channels[position]
        holder.tvName.text = ch.name
        holder.tvStats.text = "${ch.postCount} постов"

        val photoUrl = ch.photoUrl
        if (photoUrl == null) {
            // A load still running for the row's previous channel is dropped first.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(R.drawable.ic_channel_placeholder)
        } else {
            // Glide loads the URL in the background and crops it to a circle; a new into() on a
            // recycled ImageView replaces that view's earlier request.
            Glide.with(holder.itemView.context)
                .load(photoUrl)
                .circleCrop()
                .into(holder.imgAvatar)
        }

        // The listener is set again on every bind, so a recycled row reports the channel it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(ch) }
    }

    override fun getItemCount() = channels.size

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imgAvatar: ImageView = v.findViewById(R.id.img_avatar)
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvStats: TextView = v.findViewById(R.id.tv_stats)
    }
}
