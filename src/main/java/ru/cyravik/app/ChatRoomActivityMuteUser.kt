/*
 * Posts a caller-built body to the mute endpoint on the IO dispatcher, returning the result.
 */
package ru.cyravik.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ChatRoomActivity.muteUserRequest(body: JSONObject) = withContext(Dispatchers.IO) {
    HttpApi.ioPost("/api/v1/chat/mute", body, this@muteUserRequest)
}
