/*
 * Sends a camera edit through updateCameraRequest on the IO dispatcher and reports the outcome in
 * a toast. Only a successful result reloads the camera on the map fragment.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.cyravik.app.HttpApi.ApiResult

internal suspend fun saveCameraUpdate(
    ctx: Context, fragment: MapFragmentSimple, camera: Camera,
    camType: String, speedLimit: Int?, direction: Int?, comment: String
) {
    // The request runs off the main thread. The when then resumes on the caller's context, so the
    // toasts and the reload run there.
    when (val res = withContext(Dispatchers.IO) {
        updateCameraRequest(camera, camType, speedLimit, direction, comment, ctx)
    }) {
        is ApiResult.Ok -> {
            Toast.makeText(ctx, "✅ Камера обновлена!", Toast.LENGTH_SHORT).show()
            fragment.reloadCameraAfterAdd()
        }
        is ApiResult.Err -> Toast.makeText(ctx, "❌ ${res.message}", Toast.LENGTH_LONG).show()
        else             -> Toast.makeText(ctx, "❌ Неизвестная ошибка", Toast.LENGTH_LONG).show()
    }
}
