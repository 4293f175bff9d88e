/*
 * Sends a new camera to HttpApi on the IO dispatcher, then shows a long Toast with the outcome. If
 * a successful response contains a camera object, it also reloads the cameras on the map.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

/** Добавление камеры через HttpApi */
internal suspend fun MapFragmentSimple.addCameraAndNotify(
    ctx: Context, lat: Double, lng: Double, camType: String,
    speedLimit: Int?, direction: Int?, comment: String
) {
    // withContext resumes on the caller's dispatcher afterwards, so the Toasts below run there
    // rather than on IO.
    val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        HttpApi.createCamera(lat, lng, camType, speedLimit, direction, comment, ctx)
    }
    when (result) {
        is HttpApi.ApiResult.Ok -> {
            val camera = result.value.optJSONObject("camera")
            // A response without points_earned shows as +0.
            val pts = result.value.optInt("points_earned", 0)
            Toast.makeText(ctx, "✅ Камера добавлена! +$pts баллов", Toast.LENGTH_LONG).show()
            // Перезагрузить камеры на карте
            if (camera != null) {
                reloadCameraAfterAdd()
            }
        }
        is HttpApi.ApiResult.Err -> {
            Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
        }
        else -> {
            Toast.makeText(ctx, "❌ Неизвестная ошибка", Toast.LENGTH_LONG).show()
        }
    }
}
