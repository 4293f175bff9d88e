/*
 * Posts the given JSON body to this room's messages path through HttpApi.ioPost.
 */
package ru.cyravik.app

import org.json.JSONObject

suspend fun ChatRoomActivity.postMessage(body: JSONObject) = HttpApi.ioPost("/api/v1/chat/rooms/$roomId/messages", body, this)
