/*
 * Creates a blog channel with an authenticated POST and returns a deferred block that runs it. The
 * name is always sent and the description only when it is present. After a success check, the
 * reply is turned into a BlogChannel by HttpApi.parseBlogChannel.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// -------------------- Blog (HTTP) --------------------

private class CreateBlogChannelCall(
    private val context: Context?, private val name: String, private val description: String?
) : Callable<HttpApi.BlogChannel> {
    override fun call(): HttpApi.BlogChannel {
        val body = JSONObject().apply {
            put("name", name)
            // Only null is left out here, so an empty description is still sent as "", unlike the
            // blank checks in the station and camera calls.
            description?.let { put("description", it) }
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/channels", context).post(
            body.toString().toRequestBody(HttpApi.JSON)
        ).build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            // Parsing happens inside use, so the response is closed only after the body string has
            // been read.
            return HttpApi.parseBlogChannel(JSONObject(s))
        }
    }
}

internal fun createBlogChannelBlock(context: Context?, name: String, description: String?): () -> HttpApi.BlogChannel =
    CreateBlogChannelCall(context, name, description)::call
