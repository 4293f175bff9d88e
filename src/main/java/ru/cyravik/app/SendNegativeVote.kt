/*
 * Marks a given update as outdated by posting a negative vote with this device's id. It then
 * toasts the outcome and refreshes the station on success. Unlike sendConfirmVote, it gets the
 * update id from the caller instead of fetching it.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun MapFragmentSimple.sendNegativeVote(ctx: Context, azs: Azs, updateId: Long) {
    val body = JSONObject().apply {
        put("device_id", TokenStore.getOrCreateDeviceId(ctx))
        put("vote_type", "negative")
    }

    val voteResult = withContext(Dispatchers.IO) {
        postNegativeVote(azs, updateId, body, ctx)
    }

    when (voteResult) {
        is HttpApi.ApiResult.Ok -> {
            // your_points falls back to 0. The +2 in the message is fixed text.
            val points = voteResult.value.optInt("your_points", 0)
            Toast.makeText(ctx, "🕐 Данные отмечены как устаревшие (+2 балла, итого $points)", Toast.LENGTH_SHORT).show()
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
