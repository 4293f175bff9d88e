/*
 * Wraps extra REST endpoints in suspend functions. Each one builds a request, runs it on the IO
 * dispatcher, and returns Ok with the raw body or Err, turning exceptions from the call itself
 * into Err. Every request carries a device id from TokenStore and, when a token is stored, a
 * bearer Authorization header. The GET and POST builders differ only in method and JSON body.
 * Callers parse bodies themselves, and fallbackRoles offers a fixed roles list for when getRoles
 * fails.
 */
package ru.cyravik.app

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Additional endpoints: heartbeat, online count, roles, home cards,
 * activity stats and map categories.
 */
object HttpApiExt {

    private const val TAG = "HttpApiExt"

    // Shared client with 8-second timeouts.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Shares the main API's server; every path below begins with a slash and is appended as is.
     */
    private val BASE_URL = HttpApi.BASE_URL
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * This type is separate from HttpApi.ApiResult. Ok keeps the body unparsed, and Err holds the
     * HTTP status or -1 for an exception.
     */
    sealed class Result {
        data class Ok(val body: String) : Result()
        data class Err(val code: Int, val message: String) : Result()
    }

    private fun buildGet(ctx: Context, path: String): Request {
        val deviceId = TokenStore.getOrCreateDeviceId(ctx)
        val b = Request.Builder()
            .url("$BASE_URL$path")
            .header("X-Device-Id", deviceId)
            .get()
        // The header is added only when a token exists, so calls without a token still go out with
        // just the device id.
        TokenStore.getToken(ctx)?.let { b.header("Authorization", "Bearer $it") }
        return b.build()
    }

    private fun buildPost(ctx: Context, path: String, bodyJson: String): Request {
        val deviceId = TokenStore.getOrCreateDeviceId(ctx)
        val b = Request.Builder()
            .url("$BASE_URL$path")
            .header("X-Device-Id", deviceId)
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody(JSON))
        TokenStore.getToken(ctx)?.let { b.header("Authorization", "Bearer $it") }
        return b.build()
    }

    private suspend fun execute(req: Request): Result = withContext(Dispatchers.IO) {
        try {
            // use closes the response even if reading the body throws.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read for non-2xx statuses too, but only 200 characters of it go into
                // the message, e.g. "HTTP 404: " followed by the first 200 characters of a long
                // error page.
                if (resp.isSuccessful) Result.Ok(body)
                else Result.Err(resp.code, "HTTP ${resp.code}: ${body.take(200)}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Request failed: ${e.message}")
            // The -1 code separates transport failures, such as an 8-second timeout, from HTTP
            // statuses.
            Result.Err(-1, e.message ?: "network error")
        }
    }

    // ── Heartbeat ──────────────────────────────────────────────────────
    suspend fun heartbeat(ctx: Context): Result =
        execute(buildPost(ctx, "/api/v1/users/me/heartbeat", "{}"))

    suspend fun onlineCount(ctx: Context): Result =
        execute(buildGet(ctx, "/api/v1/users/online/count"))

    // ── Roles ──────────────────────────────────────────────────────────
    suspend fun getRoles(ctx: Context): Result =
        execute(buildGet(ctx, "/api/v1/users/roles"))

    /** Fallback roles JSON — если сервер недоступен. */
    fun fallbackRoles(): String = """
        [
          {"code":"car","label":"Автомобилист","icon":"🚗"},
          {"code":"taxi","label":"Таксист","icon":"🚕"},
          {"code":"commercial","label":"Коммерческий транспорт","icon":"🚐"},
          {"code":"trucker","label":"Дальнобойщик","icon":"🚛"},
          {"code":"bus","label":"Автобус","icon":"🚌"},
          {"code":"special","label":"Спецтехника","icon":"🚜"}
        ]
    """.trimIndent()

    /**
     * JSONObject escapes the code, so any string gives valid JSON such as {"role":"taxi"}.
     */
    suspend fun setRole(ctx: Context, roleCode: String): Result =
        execute(buildPost(ctx, "/api/v1/users/me/set-role", JSONObject().put("role", roleCode).toString()))

    // ── Home feed ──────────────────────────────────────────────────────
    suspend fun getHomeCards(ctx: Context): Result =
        execute(buildGet(ctx, "/api/v1/home/cards"))

    // ── Activity stats ─────────────────────────────────────────────────
    suspend fun getActivityStats(ctx: Context): Result =
        execute(buildGet(ctx, "/api/v1/activity/stats"))

    // ── Map layer config ───────────────────────────────────────────────
    suspend fun getMapCategories(ctx: Context): Result =
        execute(buildGet(ctx, "/api/v1/map/categories"))
}
