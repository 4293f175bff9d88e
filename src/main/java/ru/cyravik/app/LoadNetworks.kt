/*
 * Forwards to HttpApi.getNetworks and returns its list result as it is.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

internal suspend fun loadNetworks(ctx: Context): HttpApi.ApiResult<List<JSONObject>> {
    return HttpApi.getNetworks(ctx)
}
