package ru.cyravik.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Записывает необработанное исключение в crashes/last_crash.txt (внешняя папка приложения),
 * откуда его показывает CrashViewerActivity, и передаёт краш прежнему обработчику.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"

    fun install(ctx: Context) {
        // Splash вызывает install при каждом старте — свой обработчик второй раз не оборачиваем.
        if (Thread.getDefaultUncaughtExceptionHandler() is Handler) return
        val app = ctx.applicationContext
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, Thread.getDefaultUncaughtExceptionHandler()))
    }

    private class Handler(
        private val app: Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val file = File(app.getExternalFilesDir(null), "crashes/last_crash.txt")
                file.parentFile?.mkdirs()
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                file.writeText("Время: $time\nПоток: ${t.name}\n\n${e.stackTraceToString()}")
            } catch (io: Exception) {
                Log.e(TAG, "Failed to write crash file", io)
            }
            previous?.uncaughtException(t, e)
        }
    }
}
