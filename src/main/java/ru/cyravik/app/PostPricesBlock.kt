/*
 * Posts a station's prices as one flat JSON object to its prices endpoint. It returns true on
 * success, and every failure is thrown.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class PostPricesBlock(
    private val prices: Map<String, Double>,
    private val azsId: Long,
    private val context: Context?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Each map entry becomes a top-level field; mapOf("a" to 1.5) is sent as {"a":1.5}. A NaN
        // or infinite price makes put throw JSONException.
        val body = JSONObject().apply { prices.forEach { (k, v) -> put(k, v) } }
        // azsId goes straight into the path, so the request targets exactly that station.
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/azs/$azsId/prices", context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
        }
        // The result is always true, since failure surfaces only as an exception; the reply body
        // is read but not parsed.
        return true
    }
}

internal fun postPricesBlock(prices: Map<String, Double>, azsId: Long, context: Context?): () -> Boolean =
    PostPricesBlock(prices, azsId, context)
