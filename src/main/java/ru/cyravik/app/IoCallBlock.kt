/*
 * Runs a blocking request lambda and turns its outcome into HttpApi.ApiResult: a normal return
 * becomes Ok, and each failure becomes Err whose code tells what kind of failure it was.
 */
package ru.cyravik.app

import android.util.Log

import java.io.IOException

/**
 * Общая обёртка I/O: оборачивает вызов [block] в try/catch, логирует ошибки
 * по типу и превращает их в [HttpApi.ApiResult].
 */
internal class IoCallBlock<T>(
    private val block: () -> T,
) {
    suspend operator fun invoke(): HttpApi.ApiResult<T> {
        return try {
            // block runs right here with no dispatcher switch, so the caller must already be off
            // the main thread.
            HttpApi.ApiResult.Ok(block())
        } catch (e: HttpApi.ApiException) {
            Log.w("HttpApi", "API error ${e.code}: ${e.message}")
            // A non-2xx status thrown by a request lambda lands here; a 404, for example, gives
            // Err(404, ...).
            HttpApi.ApiResult.Err(e.code, e.message ?: "Ошибка ${e.code}")
        } catch (e: IOException) {
            Log.w("HttpApi", "Network error: ${e.message}", e)
            // Code 0 marks a transport failure that has no HTTP status.
            HttpApi.ApiResult.Err(0, "Сеть: ${e.javaClass.simpleName}: ${e.message ?: "неизвестно"}")
        } catch (e: Exception) {
            Log.e("HttpApi", "Unexpected error", e)
            // Code -1 covers everything else, such as JSONException from an unparsable body. This
            // catch must stay last, or it would also take the IOException case above.
            HttpApi.ApiResult.Err(-1, e.message ?: "Неизвестная ошибка")
        }
    }
}
