/*
 * Requests the station's newest update with a GET whose list is limited to one item.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

suspend fun fetchLatestUpdate(azs: Azs, ctx: Context): HttpApi.ApiResult<JSONObject> {
    return HttpApi.ioGet("/api/v1/azs/${azs.id}/updates?limit=1", ctx)
}
