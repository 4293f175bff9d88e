/*
 * Sends an authenticated POST with an empty JSON object to a blog post's like endpoint and returns
 * the new like state and count. toggleBlogLikeBlock wraps the call in a lambda, so the blocking
 * request runs only when that lambda is invoked.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class ToggleBlogLikeCall(private val postId: Long, private val context: Context?) :
    Function0<HttpApi.BlogLikeResult> {
  override fun invoke(): HttpApi.BlogLikeResult {
    val url = "${HttpApi.BASE_URL}/api/blog/posts/$postId/like"
    val req = HttpApi.authedBuilder(url, context)
        .post("{}".toRequestBody(HttpApi.JSON)).build()
    HttpApi.client.newCall(req).execute().use {
      val body = it.body?.string().orEmpty()
      if (!it.isSuccessful)
          throw HttpApi.ApiException(it.code, "HTTP ${it.code}: ${HttpApi.shortBody(body)}")
      val o = JSONObject(body)
      // A missing field falls back to not liked or zero likes instead of throwing.
      return HttpApi.BlogLikeResult(o.optBoolean("liked", false), o.optInt("likes_count", 0))
    }
  }
}

internal fun toggleBlogLikeBlock(postId: Long, context: Context?): () -> HttpApi.BlogLikeResult =
    ToggleBlogLikeCall(postId, context)
