/*
 * Posts a report payload for one station to that station's report endpoint. It tells the user the
 * outcome by toast: a thanks on success, the error result's message, or the message of any thrown
 * exception.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import org.json.JSONObject

internal suspend fun sendAzsReport(azsId: Long, payload: JSONObject, ctx: Context) {
    try {
        when (val r = HttpApi.ioPost("/api/v1/azs/$azsId/report", payload, ctx)) {
            is HttpApi.ApiResult.Ok -> {
                Toast.makeText(ctx, "✅ Спасибо! После проверки администратором АЗС будет удалена или скрыта.", Toast.LENGTH_LONG).show()
            }
            is HttpApi.ApiResult.Err -> {
                Toast.makeText(ctx, "❌ Не удалось отправить (${r.message}). Попробуйте позже.", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(ctx, "❌ Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
