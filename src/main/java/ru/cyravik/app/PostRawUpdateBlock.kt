/*
 * Posts a ready-made JSON body to the updates endpoint without changing it. It shares that
 * endpoint with PostUpdateBlock but skips field building, so the caller must supply every field.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Отправляет готовый body как есть. */
internal class PostRawUpdateBlock(
    private val context: Context?,
    private val body: JSONObject,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/updates", context)
            .post(body.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status throws HttpApi.ApiException; otherwise the reply content is
            // ignored.
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
        }
        // true is the only value this ever returns.
        return true
    }
}

internal fun postRawUpdateBlock(context: Context?, body: JSONObject): () -> Boolean =
    PostRawUpdateBlock(context, body)
