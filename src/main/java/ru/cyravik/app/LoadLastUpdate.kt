/*
 * Fetches the newest driver update for a fuel station, shows how long ago it was posted in the
 * bottom sheet, and marks the dispute card when the update is older than a day. The request runs
 * on the IO dispatcher and the rest runs back on the caller's context, where views are touched.
 * The created_at value is parsed twice, once for the text and once for the staleness check, with
 * the same pattern.
 */
package ru.cyravik.app

import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Show "last updated" info in bottom sheet ──────────────────────────────────
internal suspend fun MapFragmentSimple.loadLastUpdate(sheetView: View, azs: Azs, ctx: android.content.Context) {
    // Only the first update is requested; it is assumed to be the latest.
    val r = withContext(Dispatchers.IO) { HttpApi.ioGet("/api/v1/azs/${azs.id}/updates?limit=1", ctx) }
    if (r is HttpApi.ApiResult.Ok) {
        val items = r.value.optJSONArray("items")
        // If the request fails or returns no items, the sheet is left as it is.
        if (items != null && items.length() > 0) {
            val update = items.getJSONObject(0)
            val ago = update.optString("created_at", "").let { createdAt ->
                try {
                    // No time zone is set, so the timestamp is read in the device's default zone.
                    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    val ts = fmt.parse(createdAt)?.time ?: 0L
                    val diffMs = System.currentTimeMillis() - ts
                    // Integer division rounds down within each range: 150000 ms shows as 2 minutes
                    // and 5400000 ms as 1 hour.
                    when {
                        diffMs < 60_000 -> "только что"
                        diffMs < 3_600_000 -> "${diffMs / 60_000} мин. назад"
                        diffMs < 86_400_000 -> "${diffMs / 3_600_000} ч. назад"
                        else -> "${diffMs / 86_400_000} дн. назад"
                    }
                } catch (_: Exception) { "" }
            }
            val tvUpdated = sheetView.findViewById<TextView>(R.id.sheet_updated)
            if (ago.isNotEmpty()) {
                tvUpdated?.text = "Последнее обновление: водитель, $ago"
                tvUpdated?.visibility = View.VISIBLE
            }

            // ── Dispute button: orange marking if data is old (>24h) ─────────────
            var isOldData = false
            // A parse failure leaves isOldData false. Exactly 86400000 ms does not count as old,
            // because the comparison is strictly greater than.
            try {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                val ts = fmt.parse(update.optString("created_at", ""))?.time ?: 0L
                val diffMs = System.currentTimeMillis() - ts
                if (diffMs > 86_400_000) { // > 24 hours
                    isOldData = true
                }
            } catch (_: Exception) {}
            
            val disputeCard = sheetView.findViewById<com.google.android.material.card.MaterialCardView>(R.id.sheet_btn_dispute)
            val disputeText = disputeCard?.findViewWithTag<TextView>("dispute_text")
                ?: disputeCard?.findViewById<TextView>(android.R.id.text1)
            
            if (isOldData) {
                disputeCard?.setCardBackgroundColor(android.graphics.Color.parseColor("#78350F")) // dark amber
                disputeCard?.strokeColor = android.graphics.Color.parseColor("#F59E0B") // amber border
                // The label is found by position: the first child of the card's first LinearLayout
                // child.
                val disputeTextView = (disputeCard?.getChildAt(0) as? android.widget.LinearLayout)?.getChildAt(0) as? TextView
                disputeTextView?.text = "🕐 Данные устарели"
                disputeTextView?.setTextColor(android.graphics.Color.parseColor("#F59E0B"))
            }
        }
    }
}
