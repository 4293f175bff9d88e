/*
 * Loads the current user's blog channel, if there is one. A blocking GET runs, a failed status
 * throws, and a null channel maps to Kotlin null.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** GET /api/blog/channels/me → BlogChannel or null (when "channel" is null) */
private class GetMyBlogChannel(
    private val context: Context?
) : () -> HttpApi.BlogChannel? {
    override fun invoke(): HttpApi.BlogChannel? {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/channels/me", context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            val j = JSONObject(s)
            // isNull is true both for a missing key and for JSON null, so both yield null.
            return if (j.isNull("channel")) null
                   else HttpApi.parseBlogChannel(j.getJSONObject("channel"))
        }
    }
}

internal fun getMyBlogChannelBlock(context: Context?): () -> HttpApi.BlogChannel? =
    GetMyBlogChannel(context)
