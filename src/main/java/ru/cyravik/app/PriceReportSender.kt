/*
 * Submits a station's prices on the IO dispatcher, then back on the caller's dispatcher shows a
 * toast with the outcome and, on success, has the fragment reload and show that station.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PriceReportSender(
    private val prices: Map<String, Double>,
    private val ctx: Context,
    private val fragment: MapFragmentSimple,
    private val azs: Azs
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            PricePostRequest(azs, prices, ctx).run()
        }
        when (result) {
            is HttpApi.ApiResult.Ok -> {
                // Five or more price entries earn the larger bonus: 5 entries show "10", while 4
                // show "3".
                val points = if (prices.size >= 5) "10" else "3"
                Toast.makeText(ctx, "✅ Цены обновлены! (+$points баллов)", Toast.LENGTH_SHORT).show()
                fragment.refreshAndShowAzs(azs.id)
            }
            is HttpApi.ApiResult.Err -> {
                Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
