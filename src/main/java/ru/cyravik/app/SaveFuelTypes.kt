/*
 * Posts a station status with its fuel states and an optional fuel limit on the IO dispatcher. It
 * then shows a toast with the status label and, on success, refreshes that station.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.cyravik.app.HttpApi.ApiResult

internal suspend fun saveFuelTypes(
    fuelLimit:   Int?,
    ctx:         Context,
    statusLabel: String,
    fragment:    MapFragmentSimple,
    azs:         Azs,
    status:      String,
    fuelState:   Map<String, String>
) {
    val body = JSONObject().apply {
        put("azs_id",     azs.id)
        put("status",     status)
        put("fuel_state", JSONObject(fuelState))
        // The limit is sent only when it is positive. Null, 0 or a negative value leave the key
        // out.
        if (fuelLimit != null && fuelLimit > 0) put("fuel_limit", fuelLimit)
    }
    when (val res = withContext(Dispatchers.IO) { HttpApi.postRawUpdate(body, ctx) }) {
        is ApiResult.Ok -> {
            // With fuelLimit 40, the toast shows the label followed by ", лимит 40л".
            val limitStr = if (fuelLimit != null) ", лимит ${fuelLimit}л" else ""
            Toast.makeText(ctx, "✅ $statusLabel$limitStr — отправлено! (+2 балла)", Toast.LENGTH_SHORT).show()
            fragment.refreshAndShowAzs(azs.id)
        }
        is ApiResult.Err ->
            Toast.makeText(ctx, "❌ ${res.message}", Toast.LENGTH_LONG).show()
    }
}
