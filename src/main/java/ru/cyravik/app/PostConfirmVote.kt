/*
 * Posts a vote body for one update of a station; the body alone says which vote it is.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

suspend fun postConfirmVote(azs: Azs, updateId: Long, body: JSONObject, ctx: Context): HttpApi.ApiResult<JSONObject> {
    return HttpApi.ioPost("/api/v1/azs/${azs.id}/updates/$updateId/vote", body, ctx)
}
