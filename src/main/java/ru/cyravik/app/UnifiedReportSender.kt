/*
 * Sends a station's status and queue, then its prices if any were entered, one after the other on
 * the IO dispatcher, and reports one combined outcome in a single toast.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UnifiedReportSender(
    private val prices: Map<String, Double>,
    private val ctx: Context,
    private val fragment: MapFragmentSimple,
    private val azs: Azs,
    private val status: String,
    private val queue: Int
) {
    suspend fun run() {
        val statusResult = withContext(Dispatchers.IO) {
            UnifiedUpdateRequest(azs, status, queue, ctx).run()
        }
        // An empty price map skips the second request and leaves priceResult null, so it can never
        // match the Err branch below.
        val priceResult = if (prices.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                UnifiedPriceRequest(azs, prices, ctx).run()
            }
        } else null

        // Both requests have already run, so a status error is shown and hides any price error;
        // the success toast and refresh happen only when neither failed.
        when {
            statusResult is HttpApi.ApiResult.Err ->
                Toast.makeText(ctx, "❌ ${statusResult.message}", Toast.LENGTH_LONG).show()
            priceResult is HttpApi.ApiResult.Err ->
                Toast.makeText(ctx, "❌ Цены: ${priceResult.message}", Toast.LENGTH_LONG).show()
            else -> {
                val msg = when {
                    prices.isNotEmpty() -> "✅ Данные обновлены! (+10 баллов)"
                    else -> "✅ Статус обновлён! (+3 балла)"
                }
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                fragment.refreshAndShowAzs(azs.id)
            }
        }
    }
}
