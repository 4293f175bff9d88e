/*
 * Defines the two row kinds of the chat list: group headers, and rooms with message and unread
 * counts.
 */
package ru.cyravik.app

sealed class ChatListItem {
    data class Header(val title: String) : ChatListItem()
    data class Room(
        val id: Long,
        val name: String,
        val icon: String,
        val messageCount: Int,
        val lastMessageAt: String,
        val unreadCount: Int = 0
    ) : ChatListItem()
}
