/*
 * Posts a station's status and queue length through HttpApi.postUpdate, keyed by the station's id.
 */
package ru.cyravik.app

import android.content.Context

internal class UnifiedUpdateRequest(
    private val azs: Azs,
    private val status: String,
    private val queue: Int,
    private val ctx: Context
) {
    suspend fun run(): HttpApi.ApiResult<Boolean> = HttpApi.postUpdate(azs.id, status, queue, context = ctx)
}
