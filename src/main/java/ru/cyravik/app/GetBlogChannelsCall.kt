/*
 * Lists blog channels with an authenticated GET and returns a deferred block that runs it. The
 * "channels" array in the reply is turned into BlogChannel objects one by one with
 * HttpApi.parseBlogChannel.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONObject

private class GetBlogChannelsCall(private val context: Context?) : Callable<ArrayList<HttpApi.BlogChannel>> {
    override fun call(): ArrayList<HttpApi.BlogChannel> {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/channels", context).get().build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(body)}")
            val root = JSONObject(body)
            // A missing "channels" key, or one that does not hold an array, gives an empty list
            // instead of an error.
            val arr = root.optJSONArray("channels") ?: JSONArray()
            val out = ArrayList<HttpApi.BlogChannel>(arr.length())
            // getJSONObject throws JSONException if any element is not an object, which fails the
            // whole call.
            for (i in 0 until arr.length()) out.add(HttpApi.parseBlogChannel(arr.getJSONObject(i)))
            return out
        }
    }
}

/**
 * The block's type is List, so callers see the ArrayList as read-only.
 */
internal fun getBlogChannelsBlock(context: Context?): () -> List<HttpApi.BlogChannel> =
    GetBlogChannelsCall(context)::call
