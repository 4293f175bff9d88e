/*
 * Posts an empty text/plain body to a blog post's bookmark endpoint through the shared
 * authenticated builder and returns the server's bookmarked flag. toggleBlogPostBookmarkBlock
 * defers this blocking call behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class ToggleBlogPostBookmarkCall(private val postId: Long, private val context: Context?) :
    Function0<Boolean> {
  override fun invoke(): Boolean {
    val url = "${HttpApi.BASE_URL}/api/blog/posts/$postId/bookmark"
    val req = HttpApi.authedBuilder(url, context)
        .post("".toRequestBody("text/plain".toMediaTypeOrNull())).build()
    HttpApi.client.newCall(req).execute().use {
      val body = it.body?.string().orEmpty()
      if (!it.isSuccessful)
          throw HttpApi.ApiException(it.code, "HTTP ${it.code}: ${HttpApi.shortBody(body)}")
      // getBoolean throws a JSONException when bookmarked is absent or cannot be read as a
      // boolean, so a malformed reply fails rather than defaulting.
      return JSONObject(body).getBoolean("bookmarked")
    }
  }
}

internal fun toggleBlogPostBookmarkBlock(postId: Long, context: Context?): () -> Boolean =
    ToggleBlogPostBookmarkCall(postId, context)
