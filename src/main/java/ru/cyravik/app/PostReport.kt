/*
 * Posts a report body to the report path of one update of the given station.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

suspend fun postReport(azs: Azs, updateId: Long, reportBody: JSONObject, ctx: Context): HttpApi.ApiResult<JSONObject> {
    return HttpApi.ioPost("/api/v1/azs/${azs.id}/updates/$updateId/report", reportBody, ctx)
}
