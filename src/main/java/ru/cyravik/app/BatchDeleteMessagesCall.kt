/*
 * Deletes several chat messages in one authenticated POST and returns a deferred block that runs
 * it. The block runs a Callable that puts the ids into a JSON body and sends it synchronously. A
 * non-success status raises HttpApi.ApiException with a shortened body; any other reply is parsed
 * as a JSON object.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// -------------------- Chat ops (HTTP) --------------------

private class BatchDeleteMessagesCall(
    private val context: Context?, private val messageIds: List<Long>
) : Callable<JSONObject> {
    override fun call(): JSONObject {
        val body = JSONObject().apply {
            // JSONArray(messageIds) makes a JSON array of numbers, and an empty list is still sent
            // as [].
            put("message_ids", JSONArray(messageIds))
        }
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/v1/chat/messages/batch-delete", context
        ).post(body.toString().toRequestBody(HttpApi.JSON)).build()
        // execute() blocks the calling thread, so the returned block must run off the Android main
        // thread.
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return JSONObject(s)
        }
    }
}

internal fun batchDeleteMessagesBlock(context: Context?, messageIds: List<Long>): () -> JSONObject =
    BatchDeleteMessagesCall(context, messageIds)::call
