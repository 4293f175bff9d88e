/*
 * Posts a station's status and queue report on the IO dispatcher, then back on the caller's
 * dispatcher shows a toast labelled with the given title and, on success, refreshes that station
 * in the fragment.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class QueueReportSender(
    private val ctx: Context,
    private val title: String,
    private val fragment: MapFragmentSimple,
    private val azs: Azs,
    private val status: String,
    private val queue: Int
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            QueuePostRequest(azs, status, queue, ctx).run()
        }
        when (result) {
            is HttpApi.ApiResult.Ok -> {
                Toast.makeText(ctx, "✅ $title — отправлено! (+3 балла)", Toast.LENGTH_SHORT).show()
                fragment.refreshAndShowAzs(azs.id)
            }
            is HttpApi.ApiResult.Err -> {
                // A failure only shows the error message, and the fragment is not refreshed.
                Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
