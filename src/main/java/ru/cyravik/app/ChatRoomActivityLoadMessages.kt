/*
 * Requests this room's messages, capped at 50 by the query, on the IO dispatcher.
 */
package ru.cyravik.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatRoomActivity.loadMessagesRequest() = withContext(Dispatchers.IO) {
    HttpApi.ioGet("/api/v1/chat/rooms/$roomId/messages?limit=50", this@loadMessagesRequest)
}
