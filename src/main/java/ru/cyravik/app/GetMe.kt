/*
 * Loads the signed-in user's profile through a blocking GET. It maps the JSON into HttpApi.User,
 * filling each missing or blank field with a fixed default so callers get usable values. Optional
 * links and the region stay nullable.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/** GET /api/v1/users/me */
private class GetMe(private val context: Context?) : () -> HttpApi.User {
    override fun invoke(): HttpApi.User {
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/v1/users/me", context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            val j = JSONObject(s)
            // A JSON null, a missing key (optInt gives 0) or a non-positive id all give null, so 0
            // gives null and 12 stays 12.
            val notifyRegionId = if (j.isNull("notify_region_id")) null
                                 else j.optInt("notify_region_id", 0).takeIf { it > 0 }
            // ifBlank also replaces empty strings the server sends; the "null" checks drop JSON
            // nulls that optString renders as that text.
            return HttpApi.User(
                id           = j.optLong("id", 0L),
                name         = j.optString("name", "Гость"),
                isTrucker    = j.optBoolean("is_trucker", false),
                role         = j.optString("role", "car").ifBlank { "car" },
                roleLabel    = j.optString("role_label", "Автолюбитель").ifBlank { "Автолюбитель" },
                roleIcon     = j.optString("role_icon", "🚗").ifBlank { "🚗" },
                points       = j.optInt("points", 0),
                telegramUsername = j.optString("telegram_username").takeIf { it.isNotBlank() && it != "null" },
                vkId             = j.optString("vk_id").takeIf { it.isNotBlank() && it != "null" },
                photoUrl         = j.optString("photo_url").takeIf { it.isNotBlank() && it != "null" },
                notifyRegionId   = notifyRegionId
            )
        }
    }
}

internal fun getMeBlock(context: Context?): () -> HttpApi.User =
    GetMe(context)
