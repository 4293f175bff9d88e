/*
 * Builds a partial JSON body from whichever camera fields are given and sends it as an
 * authenticated PATCH to that camera. It returns the server's reply as a raw JSONObject, and
 * updateCameraBlock defers the blocking request behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UpdateCameraCall(
  private val cameraId: Long,
  private val context: Context?,
  private val camType: String?,
  private val speedLimit: Int?,
  private val direction: Int?,
  private val comment: String?
) : Function0<JSONObject> {
  override fun invoke(): JSONObject {
    val o = JSONObject()
    // Null arguments are left out of the body, so the PATCH names only the fields being changed.
    camType?.let {
      o.put("cam_type", it)
    }
    speedLimit?.let {
      o.put("speed_limit", it)
    }
    direction?.let {
      o.put("direction", it)
    }
    // A blank comment is skipped just like a null one, so this call never sends an empty comment.
    comment?.let { c ->
      if (c.isNotBlank()) {
        o.put("comment", c)
      }
    }
    val url = "${HttpApi.BASE_URL}/api/v1/cameras/$cameraId"
    val req = HttpApi.authedBuilder(url, context)
        .patch(o.toString().toRequestBody(HttpApi.JSON)).build()
    HttpApi.client.newCall(req).execute().use { response ->
      val body = response.body?.string().orEmpty()
      if (!response.isSuccessful)
          throw HttpApi.ApiException(response.code, "HTTP ${response.code}: ${HttpApi.shortBody(body)}")
      return JSONObject(body)
    }
  }
}

internal fun updateCameraBlock(cameraId: Long, context: Context?, camType: String?, speedLimit: Int?, direction: Int?, comment: String?): () -> JSONObject =
    UpdateCameraCall(cameraId, context, camType, speedLimit, direction, comment)
