/*
 * Reports an expected fuel delivery at a station by posting its id with the status "incoming" on
 * the IO dispatcher. It then shows a toast for success or the error message.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.cyravik.app.HttpApi.ApiResult

internal suspend fun sendFuelReport(ctx: Context, azs: Azs) {
    val body = JSONObject().apply {
        put("azs_id", azs.id)
        put("status", "incoming")
    }
    when (val res = withContext(Dispatchers.IO) { HttpApi.postRawUpdate(body, ctx) }) {
        is ApiResult.Ok  ->
            Toast.makeText(ctx, "✅ Ожидается привоз — отправлено! (+2 балла)", Toast.LENGTH_SHORT).show()
        is ApiResult.Err ->
            Toast.makeText(ctx, "❌ ${res.message}", Toast.LENGTH_LONG).show()
    }
}
