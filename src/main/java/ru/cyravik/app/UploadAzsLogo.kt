/*
 * Uploads a station's logo bytes, using the fragment's pending file name or "logo.jpg" as the
 * name.
 */
package ru.cyravik.app

import org.json.JSONObject

internal suspend fun uploadAzsLogo(azsId: Long, logoBytes: ByteArray, fragment: MapFragmentSimple): HttpApi.ApiResult<JSONObject> {
    return HttpApi.uploadLogo(azsId, logoBytes, fragment.pendingLogoName ?: "logo.jpg", fragment.requireContext())
}
