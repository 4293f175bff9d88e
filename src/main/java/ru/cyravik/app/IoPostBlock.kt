/*
 * Builds a lambda that POSTs a JSON object with authentication and returns the reply parsed as a
 * JSONObject. Failure statuses become HttpApi.ApiException, so the lambda has to run inside
 * IoCallBlock or similar handling.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class IoPostBlock(
    private val path: String,
    private val context: Context?,
    private val body: JSONObject,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Относительный путь дополняется адресом сервера.
        val url = if (path.startsWith("http")) path else HttpApi.BASE_URL + path
        // The body is serialized once, at call time, so changes made to the JSONObject after
        // construction are still sent.
        val req = HttpApi.authedBuilder(url, context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
            return JSONObject(text)
        }
    }
}

internal fun ioPostBlock(path: String, context: Context?, body: JSONObject?): () -> JSONObject =
    IoPostBlock(path, context, body ?: JSONObject())
