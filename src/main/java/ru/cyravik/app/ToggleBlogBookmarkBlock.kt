/*
 * Flips the bookmark on a blog post and returns the state the server reports afterwards.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class ToggleBlogBookmarkBlock(
    private val postId: Long,
    private val context: Context?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/posts/$postId/bookmark", context)
            .post("{}".toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
            // The result is the server's new state, not the opposite of the old one; a missing
            // "bookmarked" field reads as false.
            return JSONObject(text).optBoolean("bookmarked", false)
        }
    }
}

internal fun toggleBlogBookmarkBlock(postId: Long, context: Context?): () -> Boolean =
    ToggleBlogBookmarkBlock(postId, context)
