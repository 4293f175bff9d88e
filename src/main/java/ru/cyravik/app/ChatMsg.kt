/*
 * Holds one chat message with its author, optional photo, optional quoted reply and read state.
 */
package ru.cyravik.app

/**
 * Reply fields default to null and isRead to false when the caller omits them.
 */
data class ChatMsg(
    val id: Long,
    val userName: String,
    val userPhotoUrl: String?,
    val userId: Long,
    val text: String,
    val photoUrl: String?,
    val createdAt: String,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val isRead: Boolean = false,
)
