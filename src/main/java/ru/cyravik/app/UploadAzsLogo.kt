package ru.cyravik.app

import org.json.JSONObject

internal suspend fun uploadAzsLogo(azsId: Long, logoBytes: ByteArray, simple: MapFragmentSimple): HttpApi.ApiResult<JSONObject> {
    // Falls back to the file name "logo.jpg" when no pending name is set.
    return HttpApi.uploadLogo(azsId, logoBytes, simple.pendingLogoName ?: "logo.jpg", simple.requireContext())
}
