/*
 * PATCHes the current user's blog channel with an optional name and description and parses the
 * reply through HttpApi.parseBlogChannel. updateMyBlogChannelBlock defers the blocking request
 * behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UpdateMyBlogChannelCall(
  private val context: Context?,
  private val name: String?,
  private val description: String?
) : Function0<HttpApi.BlogChannel> {
  override fun invoke(): HttpApi.BlogChannel {
    val o = JSONObject()
    // Null fields are omitted: name "A" with a null description sends {"name":"A"}, and both null
    // sends {}.
    if (name != null) o.put("name", name)
    if (description != null) o.put("description", description)
    val url = "${HttpApi.BASE_URL}/api/blog/channels/me"
    val req = HttpApi.authedBuilder(url, context)
        .patch(o.toString().toRequestBody(HttpApi.JSON)).build()
    HttpApi.client.newCall(req).execute().use {
      val body = it.body?.string().orEmpty()
      if (!it.isSuccessful)
          throw HttpApi.ApiException(it.code, "HTTP ${it.code}: ${HttpApi.shortBody(body)}")
      return HttpApi.parseBlogChannel(JSONObject(body))
    }
  }
}

internal fun updateMyBlogChannelBlock(context: Context?, name: String?, description: String?): () -> HttpApi.BlogChannel =
    UpdateMyBlogChannelCall(context, name, description)
