/*
 * Sends a station's price map through HttpApi.postPrices, keyed by the station's id.
 */
package ru.cyravik.app

import android.content.Context

internal class PricePostRequest(
    private val azs: Azs,
    private val prices: Map<String, Double>,
    private val ctx: Context
) {
    suspend fun run(): HttpApi.ApiResult<Boolean> =
        HttpApi.postPrices(azs.id, prices, ctx)
}
