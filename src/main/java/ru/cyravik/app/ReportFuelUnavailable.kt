/*
 * Reports a station as out of fuel by posting its id, the closed status and the fuel states on the
 * IO dispatcher, then shows the result as a toast.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.cyravik.app.HttpApi.ApiResult

internal suspend fun reportFuelUnavailable(
    ctx: Context, fragment: MapFragmentSimple, azs: Azs, fuelState: Map<String, String>
) {
    val body = JSONObject().apply {
        put("azs_id",     azs.id)
        put("status",     Azs.STATUS_CLOSED)
        // Each map entry becomes one key of a nested JSON object under fuel_state. The map is not
        // sent as a string.
        put("fuel_state", JSONObject(fuelState))
    }
    when (val res = withContext(Dispatchers.IO) { HttpApi.postRawUpdate(body, ctx) }) {
        is ApiResult.Ok  -> {
            Toast.makeText(ctx, "🔴 Нет топлива — отправлено! (+2 балла)", Toast.LENGTH_SHORT).show()
            // The station is refreshed only after a successful post. An error just shows its
            // message.
            fragment.refreshAndShowAzs(azs.id)
        }
        is ApiResult.Err ->
            Toast.makeText(ctx, "❌ ${res.message}", Toast.LENGTH_LONG).show()
    }
}
