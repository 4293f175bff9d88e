/*
 * Searches stations by free text with a result limit and hands the parsed reply to
 * HttpApi.parseAzsList. Error statuses are thrown as HttpApi.ApiException.
 */
package ru.cyravik.app

import android.content.Context

import java.net.URLEncoder

import org.json.JSONObject

internal class SearchAzsBlock(
    private val query: String,
    private val limit: Int,
    private val context: Context?,
) : () -> List<Azs> {
    override fun invoke(): List<Azs> {
        // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26", which stops
        // the query from breaking the URL. limit is passed as given, without checks.
        val url = "${HttpApi.BASE_URL}/api/v1/azs?search=${URLEncoder.encode(query, "UTF-8")}&limit=$limit"
        val req = HttpApi.authedBuilder(url, context).get().build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
            // The reply must be a JSON object; a bare array makes the JSONObject constructor
            // throw.
            return HttpApi.parseAzsList(JSONObject(text))
        }
    }
}

internal fun searchAzsBlock(query: String, limit: Int, context: Context?): () -> List<Azs> =
    SearchAzsBlock(query, limit, context)
