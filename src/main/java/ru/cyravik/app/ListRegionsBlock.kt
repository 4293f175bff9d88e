/*
 * Fetches every active region in a single request and maps the reply's "items" array to
 * HttpApi.Region values. Any error status is thrown as HttpApi.ApiException.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

internal class ListRegionsBlock(
    private val context: Context?,
) : () -> List<HttpApi.Region> {
    override fun invoke(): List<HttpApi.Region> {
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/v1/regions?all=true&active=true",
            context,
        ).get().build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Unlike the other blocks, the error text is cut to the first 120 characters here
            // instead of going through shortBody.
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${text.take(120)}")
            // If "items" is missing or is not an array, the result is an empty list, not an error.
            val arr = JSONObject(text).optJSONArray("items") ?: return emptyList()
            return List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // A missing id becomes 0, and a missing name or slug becomes an empty string.
                HttpApi.Region(
                    id = o.optInt("id"),
                    name = o.optString("name", ""),
                    slug = o.optString("slug", ""),
                )
            }
        }
    }
}

internal fun listRegionsBlock(context: Context?): () -> List<HttpApi.Region> =
    ListRegionsBlock(context)
