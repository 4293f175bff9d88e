/*
 * Requests a media upload URL for a type and file extension through a blocking GET. It returns
 * both the upload URL and the public URL, and throws ApiException on a failed status.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** GET /api/media/upload-url?type=&ext= → MediaUploadUrl */
private class GetMediaUploadUrl(
    private val type: String,
    private val ext: String,
    private val context: Context?
) : () -> HttpApi.MediaUploadUrl {
    override fun invoke(): HttpApi.MediaUploadUrl {
        // type and ext are placed into the query string exactly as given.
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/media/upload-url?type=$type&ext=$ext", context
        ).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            val j = JSONObject(s)
            // getString throws JSONException when either key is absent, so an incomplete reply
            // fails here.
            return HttpApi.MediaUploadUrl(j.getString("upload_url"), j.getString("public_url"))
        }
    }
}

internal fun getMediaUploadUrlBlock(type: String, ext: String, context: Context?): () -> HttpApi.MediaUploadUrl =
    GetMediaUploadUrl(type, ext, context)
