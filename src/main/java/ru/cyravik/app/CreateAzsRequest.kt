/*
 * A thin suspend wrapper that passes the new-station fields to HttpApi.createAzs and returns its
 * result as it is.
 */
package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

internal suspend fun createAzsRequest(name: String, lat: Double, lng: Double, slug: String?, selectedFuel: List<String>, address: String?, ctx: Context): HttpApi.ApiResult<JSONObject> {
    return HttpApi.createAzs(name, lat, lng, slug, selectedFuel, address, ctx)
}
