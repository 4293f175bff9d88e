/*
 * Reads an image from a content Uri, uploads it as a multipart form to the chat photo endpoint and
 * returns the reply as JSON. Unlike the other calls, it sets its identity headers by hand from
 * TokenStore instead of using HttpApi.authedBuilder.
 */
package ru.cyravik.app

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UploadChatPhotoCall(private val context: Context, private val uri: Uri) : Function0<JSONObject> {
  override fun invoke(): JSONObject {
    val cr = context.contentResolver
    // An unknown type is sent as image/jpeg.
    val mime = cr.getType(uri) ?: "image/jpeg"
    // The extension is matched by substring, so image/png gives png, while image/heic falls
    // through to jpg.
    val ext = when {
      mime.contains("png") -> "png"
      mime.contains("webp") -> "webp"
      mime.contains("gif") -> "gif"
      else -> "jpg"
    }
    // A null stream from the resolver becomes a plain Exception rather than an ApiException.
    val input = cr.openInputStream(uri) ?: throw Exception("Не удалось открыть файл")
    // The whole file is read into memory before the request is built.
    val bytes = input.use { it.readBytes() }

    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("photo", "chat_photo.$ext", bytes.toRequestBody(mime.toMediaType()))
        .build()

    // Two headers are added here: the device id, created if absent, and the Telegram id converted
    // to a string.
    val req = Request.Builder()
        .url("${HttpApi.BASE_URL}/api/v1/chat/upload-photo")
        .addHeader("X-Device-Id", TokenStore.getOrCreateDeviceId(context))
        .apply {
          val tid = TokenStore.getTelegramId(context)
          addHeader("X-Telegram-Id", tid.toString())
        }
        .post(body)
        .build()

    HttpApi.client.newCall(req).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      if (!resp.isSuccessful) throw HttpApi.ApiException(resp.code, "HTTP ${resp.code}: ${HttpApi.shortBody(text)}")
      return JSONObject(text)
    }
  }
}

/**
 * requireNotNull throws when the block is created with a null context, not later when it runs.
 */
internal fun uploadChatPhotoBlock(context: Context?, uri: Uri): () -> JSONObject =
    UploadChatPhotoCall(requireNotNull(context), uri)
