package ru.cyravik.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.UUID

/**
 * TokenStore — простое хранилище данных в одном SharedPreferences.
 *
 * Что храним:
 * - auth_token — токен авторизации
 * - auth_user_json — JSON пользователя
 * - device_id — UUID, генерируется при первом обращении и переживает logout
 * - telegram_id — сохранённый идентификатор Telegram
 *
 * [clear] стирает токен и userJson; device_id остаётся.
 */
object TokenStore {

    private const val PREFS_FILE = "cyravik_prefs"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USER_JSON = "auth_user_json"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IS_GUEST = "is_guest"
    private const val KEY_TELEGRAM_ID = "telegram_id"
    private const val TAG = "TokenStore"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** Возвращает токен или null если пусто / не залогинен */
    fun getToken(ctx: Context): String? =
        prefs(ctx).getString(KEY_TOKEN, null)

    fun saveToken(ctx: Context, token: String) {
        // apply() updates the in-memory copy at once and writes to disk later, so a following
        // getToken already sees the new value.
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    fun saveUserJson(ctx: Context, json: String) {
        prefs(ctx).edit().putString(KEY_USER_JSON, json).apply()
    }

    fun getUserJson(ctx: Context): String? =
        prefs(ctx).getString(KEY_USER_JSON, null)

    /** Пользователь считается верифицированным, если userJson не пустой. */
    fun isVerified(ctx: Context): Boolean {
        val json = prefs(ctx).getString(KEY_USER_JSON, null)
        // For a non-blank token, this and isGuest are exact opposites, so exactly one of them is
        // true.
        return !json.isNullOrBlank()
    }

    /** Лениво создаёт device_id при первом обращении — переживает logout */
    fun getOrCreateDeviceId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString(KEY_DEVICE_ID, null)
        // Only a missing key triggers generation; a stored blank value is returned as it is.
        if (id == null) {
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
            Log.d(TAG, "Generated new device_id: $id")
        }
        return id
    }

    /** Стереть токен и user JSON. device_id сохраняется. */
    fun clear(ctx: Context) {
        // Both keys are removed in one edit; device_id and telegram_id stay untouched.
        prefs(ctx).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_JSON)
            .apply()
        Log.d(TAG, "Cleared token and user_json (device_id preserved)")
    }

    /** Гость: есть токен, но userJson пустой. */
    fun isGuest(ctx: Context): Boolean {
        val token = prefs(ctx).getString(KEY_TOKEN, null)
        // A missing or blank token is never a guest, whatever userJson holds.
        if (token.isNullOrBlank()) return false
        val userJson = prefs(ctx).getString(KEY_USER_JSON, null)
        return userJson.isNullOrBlank()
    }

    fun saveTelegramId(ctx: Context, telegramId: Long) {
        // getTelegramId returns 0 when nothing was saved, so a stored 0 reads the same as no
        // value.
        prefs(ctx).edit().putLong(KEY_TELEGRAM_ID, telegramId).apply()
    }

    /** Возвращает сохранённый telegram_id или 0 если не был сохранён */
    fun getTelegramId(ctx: Context): Long =
        prefs(ctx).getLong(KEY_TELEGRAM_ID, 0L)
}
