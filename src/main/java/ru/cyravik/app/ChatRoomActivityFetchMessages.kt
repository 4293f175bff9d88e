/*
 * Requests this room's messages through HttpApi.ioGet, with limit=50 in the query.
 */
package ru.cyravik.app

suspend fun ChatRoomActivity.fetchMessages() = HttpApi.ioGet("/api/v1/chat/rooms/$roomId/messages?limit=50", this)
