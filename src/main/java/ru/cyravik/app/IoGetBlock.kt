/*
 * Builds a lambda that sends an authenticated GET and returns the reply parsed as a JSONObject. A
 * non-2xx status is thrown as HttpApi.ApiException carrying that status code.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

internal class IoGetBlock(
    private val path: String,
    private val context: Context?,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Относительный путь дополняется адресом сервера.
        val url = if (path.startsWith("http")) path else HttpApi.BASE_URL + path
        val req = HttpApi.authedBuilder(url, context).get().build()
        HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the check so that the error message can include a shortened
            // copy of it.
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
            return JSONObject(text)
        }
    }
}

internal fun ioGetBlock(path: String, context: Context?): () -> JSONObject =
    IoGetBlock(path, context)
