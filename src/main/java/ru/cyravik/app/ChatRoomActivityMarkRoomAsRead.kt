/*
 * Posts a caller-built body to this room's read endpoint on the IO dispatcher and returns the
 * result.
 */
package ru.cyravik.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ChatRoomActivity.markRoomAsReadRequest(body: JSONObject) = withContext(Dispatchers.IO) {
    HttpApi.ioPost("/api/v1/chat/rooms/$roomId/read", body, this@markRoomAsReadRequest)
}
