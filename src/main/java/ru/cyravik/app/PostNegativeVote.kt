/*
 * Posts to the same vote path as postConfirmVote, so only the body's vote_type differs.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

suspend fun postNegativeVote(azs: Azs, updateId: Long, body: JSONObject, ctx: Context): HttpApi.ApiResult<JSONObject> {
    return HttpApi.ioPost("/api/v1/azs/${azs.id}/updates/$updateId/vote", body, ctx)
}
