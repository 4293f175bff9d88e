/*
 * Sets or clears the user's notification region with an authenticated PATCH to users/me. It then
 * builds an HttpApi.User from the reply, filling in defaults for missing fields.
 * updateNotifyRegionBlock defers the blocking request behind a lambda.
 */
package ru.cyravik.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class UpdateNotifyRegionCall(private val context: Context?, private val regionId: Int?) :
    Function0<HttpApi.User> {
  override fun invoke(): HttpApi.User {
    val body = JSONObject()
    // Both null and 0 clear the region. For example, 0 sends {"notify_region_id":null}, while 7
    // sends {"notify_region_id":7}.
    if (regionId != null && regionId != 0) body.put("notify_region_id", regionId)
    else body.put("notify_region_id", JSONObject.NULL)
    val url = "${HttpApi.BASE_URL}/api/v1/users/me"
    val req = HttpApi.authedBuilder(url, context)
        .patch(body.toString().toRequestBody("application/json".toMediaType())).build()
    HttpApi.client.newCall(req).execute().use { res ->
      val text = res.body?.string().orEmpty()
      if (!res.isSuccessful)
          // The error message holds the first 120 characters of the raw body instead of going
          // through shortBody.
          throw HttpApi.ApiException(res.code, "HTTP ${res.code}: ${text.take(120)}")
      val o = JSONObject(text)
      // Blank role fields fall back to their defaults. The optional strings reject both blank text
      // and the literal text null, which is what optString yields for a JSON null. The region
      // becomes null when it is JSON null or not positive, so 5 stays 5 and 0 becomes null.
      return HttpApi.User(
          o.optLong("id", 0),
          o.optString("name", "Гость"),
          o.optBoolean("is_trucker", false),
          o.optString("role", "car").ifBlank { "car" },
          o.optString("role_label", "Автолюбитель").ifBlank { "Автолюбитель" },
          o.optString("role_icon", "🚗").ifBlank { "🚗" },
          o.optInt("points", 0),
          o.optString("telegram_username").takeIf { it.isNotBlank() && it != "null" },
          o.optString("vk_id").takeIf { it.isNotBlank() && it != "null" },
          o.optString("photo_url").takeIf { it.isNotBlank() && it != "null" },
          if (o.isNull("notify_region_id")) null else o.optInt("notify_region_id", 0).takeIf { it > 0 }
      )
    }
  }
}

internal fun updateNotifyRegionBlock(context: Context?, regionId: Int?): () -> HttpApi.User =
    UpdateNotifyRegionCall(context, regionId)
