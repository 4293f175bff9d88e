package ru.cyravik.app

import android.content.Context

// ═══ КАРТА ═══════════════════════════════════════════════
suspend fun updateCameraRequest(camera: Camera, camType: String, speedLimit: Int?, direction: Int?, comment: String, ctx: Context) = HttpApi.updateCamera(camera.id, camType, speedLimit, direction, comment, ctx)
