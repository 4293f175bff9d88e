/*
 * Deletes one message by id on the IO dispatcher and returns the raw result to the caller.
 */
package ru.cyravik.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatRoomActivity.deleteMessageRequest(msg: ChatMsg) = withContext(Dispatchers.IO) {
    HttpApi.ioDelete("/api/v1/chat/messages/${msg.id}", this@deleteMessageRequest)
}
