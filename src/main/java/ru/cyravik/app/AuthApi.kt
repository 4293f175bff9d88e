/*
 * Wraps a Telegram sign-in against the backend, plus a local guest login, and turns each HTTP
 * exchange into a sealed Result. Callers must call init first, because every operation reads the
 * device id through the stored application context. Without init, the public methods return Err
 * instead of throwing, since their outer try catches the IllegalStateException. sendTelegramCode
 * and verifyTelegramCode share execute, which maps the status code and then parses by request
 * path. wantTelegramCode checks only the status inline, and all calls block on the one shared
 * client.
 */
package ru.cyravik.app

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP-клиент для аутентификации через Telegram.
 *
 * Эндпоинты:
 *  - POST /api/v1/auth/telegram/want-code   body {device_id}             -> 2xx
 *  - POST /api/v1/auth/telegram/send-code   body {device_id}
 *      -> {status: "sent", device_id, telegram_id}
 *      | 400 {error: "no_telegram_link", device_id, bot_username}
 *  - POST /api/v1/auth/telegram/verify      body {device_id, code}
 *      -> {ok: true, device_id, user: {...}} | 400 {error} / {message}
 *
 * Все методы — синхронные блокирующие; вызывайте их на Dispatchers.IO.
 */
object AuthApi {

    private const val TAG = "AuthApi"
    /**
     * Taken from HttpApi, so both clients target the same server.
     */
    private val BASE_URL = HttpApi.BASE_URL

    /**
     * Volatile, so a context set by init on one thread is visible to calls running on IO threads.
     */
    @Volatile private var appContext: Context? = null
    /**
     * One client serves every request, so OkHttp can pool connections. A timeout surfaces as an
     * exception that ends up as Err.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Инициализация: контекст приложения нужен, чтобы получить deviceId.
     */
    fun init(ctx: Context) {
        // Keeps the application context rather than the passed one, so this singleton does not
        // hold on to an Activity.
        appContext = ctx.applicationContext
    }

    /**
     * Ok carries the user JSON after verify, want-code or guest login. SendCodeSent and
     * SendCodeNoLink are the two send-code answers, and Err holds a user-facing message.
     */
    sealed class Result {
        data class Ok(val deviceId: String, val user: JSONObject) : Result()
        data class SendCodeSent(val deviceId: String, val telegramId: Long) : Result()
        data class SendCodeNoLink(val deviceId: String, val botUsername: String) : Result()
        data class Err(val message: String) : Result()
    }

    /**
     * Throws when init was never called. Every public caller wraps this in a try, so the failure
     * becomes Err.
     */
    private fun readDeviceIdSync(): String {
        val ctx = appContext
            ?: throw IllegalStateException("AuthApi не инициализирован — вызовите AuthApi.init(context)")
        return TokenStore.getOrCreateDeviceId(ctx)
    }

    /** Шаг 1: запросить код. */
    fun sendTelegramCode(): Result {
        return try {
            val deviceId = readDeviceIdSync()
            val body = JSONObject().put("device_id", deviceId).toString()
            val req = Request.Builder()
                .url("$BASE_URL/api/v1/auth/telegram/send-code")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON))
                .build()
            execute(req)
        } catch (e: Exception) {
            Result.Err("Нет интернета: ${e.message}")
        }
    }

    /**
     * Запросить у бота код.
     * POST /api/v1/auth/telegram/want-code { device_id }
     * 2xx → Result.Ok(deviceId, { ok: true }), иначе Result.Err с кодом ответа.
     */
    fun wantTelegramCode(): Result {
        return try {
            val deviceId = readDeviceIdSync()
            val body = JSONObject().put("device_id", deviceId).toString()
            val req = Request.Builder()
                .url("$BASE_URL/api/v1/auth/telegram/want-code")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON))
                .build()
            // Спец-парсер для want-code: тело не разбирается, успех → Result.Ok(deviceId).
            client.newCall(req).execute().use { resp ->
                resp.body?.string().orEmpty()
                // The body above is read and discarded, and only the status decides the result.
                // For example, 204 gives Ok with {ok:true}, and 429 gives Err naming 429.
                val code = resp.code
                if (code in 200..299) {
                    Result.Ok(deviceId, JSONObject().put("ok", true))
                } else {
                    Result.Err("Ошибка ${resp.code}")
                }
            }
        } catch (e: Exception) {
            Result.Err("Нет интернета: ${e.message}")
        }
    }

    /** Шаг 2: проверить код, получить данные пользователя. */
    fun verifyTelegramCode(code: String): Result {
        return try {
            val deviceId = readDeviceIdSync()
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("code", code)
                .toString()
            val req = Request.Builder()
                .url("$BASE_URL/api/v1/auth/telegram/verify")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON))
                .build()
            execute(req)
        } catch (e: Exception) {
            Result.Err("Нет интернета: ${e.message}")
        }
    }

    /**
     * Анонимный вход без сетевого запроса: сразу возвращает Ok(deviceId) с пустым user.
     */
    fun loginAsGuest(): Result {
        // No network is used here, so the only failures are a missing init or an exception from
        // TokenStore.
        return try {
            val deviceId = readDeviceIdSync()
            Result.Ok(deviceId, JSONObject())
        } catch (e: Exception) {
            Result.Err("Не удалось создать гостевой аккаунт")
        }
    }

    /**
     * Only IOException is caught here. Any other exception reaches the public method's catch and
     * becomes an Err carrying its message.
     */
    private fun execute(req: Request): Result {
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                Log.d(TAG, "${req.method} ${req.url.encodedPath} → ${resp.code}: ${body.take(200)}")
                when (resp.code) {
                    in 200..299 -> parseOk(req.url.encodedPath, body)
                    // A 400 is first checked for the no-link shape, and any other 400 becomes Err
                    // with its error or message text. Codes such as 401 or 404 fall to the generic
                    // branch.
                    400 -> parseSendCodeError(body) ?: Result.Err(parseError(body))
                    in 500..599 -> Result.Err("Ошибка сервера: ${resp.code}")
                    else -> Result.Err("Неожиданный ответ: ${resp.code}")
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error", e)
            Result.Err("Нет интернета или сервер не отвечает")
        }
    }

    private fun parseOk(path: String, body: String): Result {
        // A non-JSON or empty 2xx body becomes an empty object, which lands in the final Err
        // branch instead of throwing.
        val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        return when {
            // The path suffix lets one parser serve both endpoints. A 2xx send-code reply without
            // status "sent" is still an Err, and missing ids become "" or 0 through the opt
            // getters.
            path.endsWith("/send-code") && json.optString("status") == "sent" -> {
                Result.SendCodeSent(
                    deviceId = json.optString("device_id"),
                    telegramId = json.optLong("telegram_id"),
                )
            }
            // Requires ok true. A missing user object gives an empty JSONObject.
            path.endsWith("/verify") && json.optBoolean("ok") -> {
                Result.Ok(
                    deviceId = json.optString("device_id"),
                    user = json.optJSONObject("user") ?: JSONObject(),
                )
            }
            else -> Result.Err("Неожиданный ответ: $body")
        }
    }

    /**
     * Returns null for a body that is not JSON or that has another error value, so execute falls
     * back to parseError. bot_username gets a fixed default when it is absent.
     */
    private fun parseSendCodeError(body: String): Result.SendCodeNoLink? {
        return try {
            val json = JSONObject(body)
            if (json.optString("error") == "no_telegram_link") {
                Result.SendCodeNoLink(
                    deviceId = json.optString("device_id"),
                    botUsername = json.optString("bot_username", "sample_auth_bot"),
                )
            } else null
        } catch (e: Exception) { null }
    }

    /**
     * Prefers a non-blank error field, then message, then a generic text. An unparseable body also
     * gives the generic text.
     */
    private fun parseError(body: String): String {
        return try {
            val json = JSONObject(body)
            json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: "Неизвестная ошибка"
        } catch (e: Exception) { "Неизвестная ошибка" }
    }
}
