/*
 * Posts an empty text/plain body to the same like URL that ToggleBlogLikeCall uses, but returns
 * only the liked flag. toggleBlogPostLikeBlock defers this blocking call behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class ToggleBlogPostLikeCall(private val postId: Long, private val context: Context?) :
    Function0<Boolean> {
  override fun invoke(): Boolean {
    val url = "${HttpApi.BASE_URL}/api/blog/posts/$postId/like"
    val req = HttpApi.authedBuilder(url, context)
        .post("".toRequestBody("text/plain".toMediaTypeOrNull())).build()
    HttpApi.client.newCall(req).execute().use {
      val body = it.body?.string().orEmpty()
      if (!it.isSuccessful)
          throw HttpApi.ApiException(it.code, "HTTP ${it.code}: ${HttpApi.shortBody(body)}")
      // Unlike the optBoolean read in ToggleBlogLikeCall, getBoolean throws when liked is missing.
      return JSONObject(body).getBoolean("liked")
    }
  }
}

internal fun toggleBlogPostLikeBlock(postId: Long, context: Context?): () -> Boolean =
    ToggleBlogPostLikeCall(postId, context)
