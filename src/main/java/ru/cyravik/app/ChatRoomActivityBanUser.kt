package ru.cyravik.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ChatRoomActivity.banUser(msg: ChatMsg) {
    val body = JSONObject().apply { put("user_id", msg.userId) }
    // Only the request runs on IO; the toasts and refresh stay on the caller's thread.
    when (val r = withContext(Dispatchers.IO) { HttpApi.ioPost("/api/v1/chat/ban", body, this@banUser) }) {
        is HttpApi.ApiResult.Ok -> {
            // Refresh only after the server confirms the ban; on failure the list is left
            // unchanged and only the error is shown.
            Toast.makeText(this@banUser, "🚫 ${msg.userName} забанен", Toast.LENGTH_SHORT).show(); refreshMessages()
        }
        is HttpApi.ApiResult.Err -> Toast.makeText(this@banUser, "❌ ${r.message}", Toast.LENGTH_SHORT).show()
    }
}
