/*
 * Uploads avatar bytes as a multipart form to users/me/avatar with the authenticated builder and
 * returns the reply as JSON. uploadAvatarBlock defers the blocking request behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UploadAvatarCall(private val fileName: String, private val avatarBytes: ByteArray, private val context: Context?)
  : Function0<JSONObject> {
  override fun invoke(): JSONObject {
    // The wildcard image type is declared whatever format the bytes actually are.
    val media = "image/*".toMediaType()
    // The upload is sent as a single form part named avatar, carrying the caller's fileName as its
    // filename.
    val mb = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("avatar", fileName, avatarBytes.toRequestBody(media))
    val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/users/me/avatar", context).post(mb.build()).build()
    HttpApi.client.newCall(req).execute().use { res ->
      val text = res.body?.string().orEmpty()
      if (!res.isSuccessful)
          throw HttpApi.ApiException(res.code, "HTTP ${res.code}: ${HttpApi.shortBody(text)}")
      return JSONObject(text)
    }
  }
}

internal fun uploadAvatarBlock(fileName: String, avatarBytes: ByteArray, context: Context?): () -> JSONObject =
    UploadAvatarCall(fileName, avatarBytes, context)
