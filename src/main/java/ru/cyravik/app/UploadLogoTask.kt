/*
 * Packages a logo upload as a deferred blocking call. uploadLogoBlock returns a function that,
 * when invoked, posts the bytes as a multipart form to the station's logo endpoint and returns the
 * parsed JSON reply.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private class UploadLogoTask(
    private val fileName: String,
    private val logoBytes: ByteArray,
    private val azsId: Long,
    private val context: Context?,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "logo",
                fileName,
                logoBytes.toRequestBody("image/*".toMediaType())
            )
            .build()
        val req = HttpApi.authedBuilder(
            "${HttpApi.BASE_URL}/api/v1/azs/$azsId/logo",
            context
        ).post(body).build()
        // Runs synchronously on the calling thread. A non-2xx status throws ApiException, and a
        // non-JSON body throws from the JSONObject constructor.
        return HttpApi.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
            JSONObject(text)
        }
    }
}

internal fun uploadLogoBlock(fileName: String, logoBytes: ByteArray, azsId: Long, context: Context?): () -> JSONObject =
    UploadLogoTask(fileName, logoBytes, azsId, context)
