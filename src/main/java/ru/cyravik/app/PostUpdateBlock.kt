/*
 * Builds an update record for a station from its status, queue and optional comment, and posts it
 * to the updates endpoint. It returns true once the server accepts it; errors are thrown as
 * HttpApi.ApiException.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class PostUpdateBlock(
    private val context: Context?,
    private val azsId: Long,
    private val status: String,
    private val queue: Int,
    private val comment: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For example, azsId 7, status "x", queue 3 and a blank comment give
        // {"azs_id":7,"status":"x","queue":3}.
        val body = JSONObject().apply {
            put("azs_id", azsId)
            put("status", status)
            put("queue", queue)
            // A blank comment, including one made only of spaces, leaves the field out instead of
            // sending an empty string.
            if (comment.isNotBlank()) put("comment", comment)
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/updates", context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
        }
        // Reaching this point means the status was 2xx; any other status has already thrown.
        return true
    }
}

internal fun postUpdateBlock(context: Context?, azsId: Long, status: String, queue: Int, comment: String): () -> Boolean =
    PostUpdateBlock(context, azsId, status, queue, comment)
