/*
 * Fetches one full blog post by id: the factory returns a deferred block that runs a blocking
 * OkHttp GET and turns a failed status into HttpApi.ApiException. On success it parses the body
 * with HttpApi.parseBlogPostFull.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** Полный пост блога: GET /api/blog/posts/{id}. */
private class GetBlogPost(
    private val postId: Long,
    private val context: Context?
) : () -> HttpApi.BlogPostFull {
    override fun invoke(): HttpApi.BlogPostFull {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/posts/$postId", context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            // The body is read before the status check so the error message can carry a shortened
            // server reply.
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return HttpApi.parseBlogPostFull(JSONObject(s))
        }
    }
}

internal fun getBlogPostBlock(postId: Long, context: Context?): () -> HttpApi.BlogPostFull =
    GetBlogPost(postId, context)
