/*
 * Lists the fuel-station networks as raw JSONObjects through a blocking GET. Callers read the
 * fields themselves.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** GET /api/v1/azs/networks → List<JSONObject> */
private class GetNetworks(private val context: Context?) : () -> List<JSONObject> {
    override fun invoke(): List<JSONObject> {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/azs/networks", context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            // A missing or non-array "networks" gives an empty list, not an error.
            val arr = JSONObject(s).optJSONArray("networks") ?: JSONArray()
            // getJSONObject throws if any element is not an object.
            return (0 until arr.length()).map { arr.getJSONObject(it) }
        }
    }
}

internal fun getNetworksBlock(context: Context?): () -> List<JSONObject> =
    GetNetworks(context)
