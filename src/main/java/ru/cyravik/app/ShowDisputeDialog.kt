/*
 * Fetches the newest update for one station and lets the user dispute it. If that update is more
 * than 24 hours old, a confirm dialog hands a negative vote to the fragment with no reason.
 * Otherwise a text dialog collects a non-blank reason, posts a negative vote and then a report,
 * shows the server's dispute count or penalty notice, and refreshes the station. Toasts and
 * dialogs are shown in the caller's context after the IO fetch, so the caller's coroutine must run
 * on the main thread.
 */
package ru.cyravik.app

import android.content.Context
import android.graphics.Color
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════
// ЖАЛОБА С ПРОВЕРКОЙ ДАТЫ
// ═══════════════════════════════════════════════════════════════
suspend fun showDisputeDialog(ctx: Context, azs: Azs, fragment: MapFragmentSimple) {
    val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        HttpApi.ioGet("/api/v1/azs/${azs.id}/updates?limit=1", ctx)
    }

    if (result is HttpApi.ApiResult.Ok) {
        val items = result.value.optJSONArray("items")
        if (items == null || items.length() == 0) {
            Toast.makeText(ctx, "Нет данных", Toast.LENGTH_SHORT).show()
            return
        }

        val update = items.getJSONObject(0)
        // A missing id falls back to 0, and that value still goes into the vote URL.
        val updateId = update.optLong("id", 0)

        val createdAt = update.optString("created_at", "")
        // The pattern has no zone, so the time is read in the device's default zone. An update
        // made 25 hours ago gives a diff of 90,000,000 ms, which is over 86,400,000, so it counts
        // as old. A missing or unparseable created_at throws and yields false, which leads to the
        // reason dialog instead.
        val isOld = try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            val date = format.parse(createdAt)
            val diff = System.currentTimeMillis() - (date?.time ?: 0)
            diff > 86_400_000
        } catch (e: Exception) { false }

        if (isOld) {
            android.app.AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
                .setTitle("🕐 Данные устарели")
                .setMessage("Прошло более 24 часов. Данные могли измениться.\n\nАвтор НЕ будет оштрафован.")
                .setPositiveButton("Подтвердить") { _, _ ->
                    fragment.lifecycleScope.launch { fragment.sendNegativeVote(ctx, azs, updateId) }
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }

        val input = android.widget.EditText(ctx).apply {
            hint = "Опишите что не соответствует..."
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#88FFFFFF"))
            setPadding(48, 32, 48, 32)
        }

        android.app.AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle("❌ Данные не соответствуют")
            .setMessage("Опишите что именно не соответствует:\n\nПри 5+ жалобах автор будет оштрафован (-20 баллов)")
            .setView(input)
            .setPositiveButton("Отправить") { _, _ ->
                val reason = input.text.toString().trim()
                // Only this lambda returns here; AlertDialog's buttons dismiss the dialog anyway,
                // so the user has to reopen it to try again.
                if (reason.isBlank()) {
                    Toast.makeText(ctx, "Укажите причину", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                fragment.lifecycleScope.launch {
                    val body = JSONObject().apply {
                        put("device_id", TokenStore.getOrCreateDeviceId(ctx))
                        put("vote_type", "negative")
                        put("reason", reason)
                    }
                    // The vote result is kept for the messages below.
                    val vote = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        HttpApi.ioPost("/api/v1/azs/${azs.id}/updates/$updateId/vote", body, ctx)
                    }
                    val report = JSONObject().apply {
                        put("device_id", TokenStore.getOrCreateDeviceId(ctx))
                        put("reason", reason)
                    }
                    // The report is posted whether or not the vote succeeded, and its result is
                    // ignored.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        postReport(azs, updateId, report, ctx)
                    }
                    when (vote) {
                        is HttpApi.ApiResult.Ok -> {
                            // A missing disputes count shows as 0/5, and a missing penalty flag
                            // counts as no penalty.
                            val disputes = vote.value.optInt("disputes", 0)
                            val penalty = vote.value.optBoolean("penalty_applied", false)
                            val msg = if (penalty) "❌ Данные удалены (5+ жалоб). Автор оштрафован."
                            else "⚠️ Жалоба отправлена админу! ($disputes/5 жалоб, +2 балла)"
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                            fragment.refreshAndShowAzs(azs.id)
                        }
                        is HttpApi.ApiResult.Err -> {
                            // Status 409 means this device has already voted, and 403 means the
                            // update belongs to this user. Any other code shows the server's
                            // message.
                            when (vote.code) {
                                409 -> Toast.makeText(ctx, "Вы уже голосовали", Toast.LENGTH_SHORT).show()
                                403 -> Toast.makeText(ctx, "Нельзя голосовать за своё обновление", Toast.LENGTH_SHORT).show()
                                else -> Toast.makeText(ctx, "❌ ${vote.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()

    } else if (result is HttpApi.ApiResult.Err) {
        // Only Ok and Err are handled; any other result type shows nothing.
        Toast.makeText(ctx, "❌ Ошибка: ${result.message}", Toast.LENGTH_LONG).show()
    }
}
