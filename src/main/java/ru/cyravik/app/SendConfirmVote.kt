/*
 * Confirms a station's newest update in two steps. It fetches the update, takes its id, and posts
 * a confirm vote carrying this device's id. Each outcome is shown in a toast. Both network calls
 * run on Dispatchers.IO, while the toasts and the refresh run back in the caller's context.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun MapFragmentSimple.sendConfirmVote(ctx: Context, azs: Azs) {
    // Сначала получаем последнее обновление
    val updatesResult = withContext(Dispatchers.IO) {
        fetchLatestUpdate(azs, ctx)
    }

    // Stops on a failed fetch. Only an Err shows its message.
    if (updatesResult !is HttpApi.ApiResult.Ok) {
        when (updatesResult) {
            is HttpApi.ApiResult.Err -> {
                Toast.makeText(ctx, "❌ Ошибка загрузки: ${updatesResult.message}", Toast.LENGTH_LONG).show()
            }
            else -> {}
        }
        return
    }

    // A missing "items" array and an empty one both mean there is nothing to confirm.
    val items = updatesResult.value.optJSONArray("items")
    if (items == null || items.length() == 0) {
        Toast.makeText(ctx, "Нет данных для подтверждения", Toast.LENGTH_SHORT).show()
        return
    }

    // A missing id falls back to 0, and 0 is treated as no id. For example, an item without "id"
    // stops here.
    val latestUpdateId = items.getJSONObject(0).optLong("id", 0)
    if (latestUpdateId == 0L) {
        Toast.makeText(ctx, "Ошибка: нет ID обновления", Toast.LENGTH_SHORT).show()
        return
    }

    val body = JSONObject().apply {
        put("device_id", TokenStore.getOrCreateDeviceId(ctx))
        put("vote_type", "confirm")
    }

    val voteResult = withContext(Dispatchers.IO) {
        postConfirmVote(azs, latestUpdateId, body, ctx)
    }

    when (voteResult) {
        is HttpApi.ApiResult.Ok -> {
            // your_points is 0 if the reply lacks it. The +2 in the message is fixed text and is
            // not read from the reply.
            val points = voteResult.value.optInt("your_points", 0)
            Toast.makeText(ctx, "✅ Данные подтверждены! (+2 балла, итого $points)", Toast.LENGTH_SHORT).show()
            refreshAndShowAzs(azs.id)
        }
        is HttpApi.ApiResult.Err -> {
            when (voteResult.code) {
                409 -> Toast.makeText(ctx, "Вы уже голосовали", Toast.LENGTH_SHORT).show()
                403 -> Toast.makeText(ctx, "Нельзя голосовать за своё обновление", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(ctx, "❌ ${voteResult.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
