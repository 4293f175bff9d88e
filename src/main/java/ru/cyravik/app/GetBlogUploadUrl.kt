/*
 * Asks the blog API for an upload target for one file. The factory returns a deferred block that
 * POSTs the filename and content type as JSON and reads back the upload URL, public URL and key.
 * execute() blocks, so on Android the block has to run off the main thread.
 */
package ru.cyravik.app

import android.content.Context

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * POST /api/blog/upload/presigned-url {"filename": ..., "content_type": ...}
 * → { "upload_url": "...", "public_url": "...", "key": "..." }
 */
private class GetBlogUploadUrl(
    private val context: Context?,
    private val filename: String,
    private val contentType: String
) : () -> HttpApi.BlogUploadUrl {
    override fun invoke(): HttpApi.BlogUploadUrl {
        // The two field names here are the only request body the endpoint receives.
        val payload = JSONObject().apply {
            put("filename", filename)
            put("content_type", contentType)
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/upload/presigned-url", context)
            .post(payload.toString().toRequestBody(HttpApi.JSON)).build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            // Any non-2xx status becomes ApiException holding the code, so callers can branch on
            // it.
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            val j = JSONObject(s)
            // Missing fields turn into empty strings rather than errors, so callers must check for
            // blank URLs before uploading.
            return HttpApi.BlogUploadUrl(
                uploadUrl = j.optString("upload_url", ""),
                publicUrl = j.optString("public_url", ""),
                key = j.optString("key", "")
            )
        }
    }
}

internal fun getBlogUploadUrlBlock(context: Context?, filename: String, contentType: String): () -> HttpApi.BlogUploadUrl =
    GetBlogUploadUrl(context, filename, contentType)
