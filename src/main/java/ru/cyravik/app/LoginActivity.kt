/*
 * Android sign-in screen offering guest login or a code-based login through a Telegram bot, then
 * routing the user to the map or to role selection. On creation and on every resume it checks
 * TokenStore, and if a session already exists it moves on without showing the form. The Telegram
 * path runs in order: reveal the code section and tell AuthApi a code is wanted, the user starts
 * the bot, taps to request a code, then enters six digits for verification. Each AuthApi call runs
 * on Dispatchers.IO inside lifecycleScope, results are handled back on the main thread, and
 * successful logins are saved to TokenStore before openNextScreen finishes this activity.
 */
package ru.cyravik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
        private const val BOT_USERNAME = "sample_signin_helper"
    }

    /**
     * These views are assigned in onCreate only when no session exists; after the early return
     * they stay unassigned, so only code that ignores them may run then.
     */
    private lateinit var tgSection: LinearLayout
    private lateinit var step1: LinearLayout
    private lateinit var etCode: EditText
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Если уже залогинен — сразу открываем следующий экран
        AuthApi.init(applicationContext)
        // Returning before setContentView skips all view setup; openNextScreen reads only
        // TokenStore, so it works without the layout.
        if (isUserLoggedIn()) {
            openNextScreen()
            return
        }

        setContentView(R.layout.activity_login)

        step1 = findViewById(R.id.step1_buttons)
        tgSection = findViewById(R.id.tg_section)
        etCode = findViewById(R.id.et_code)
        progress = findViewById(R.id.progress)
        status = findViewById(R.id.tv_status)

        // Название приложения
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        // The safe call lets a layout without tv_version work without a crash.
        tvVersion?.apply {
            text = "Автопоиск Beta"
            visibility = View.VISIBLE
        }

        // === Кнопка "Войти через Telegram" — открывает секцию бота ===
        findViewById<Button>(R.id.btn_telegram).setOnClickListener {
            // Swaps the first step for the Telegram section. registerWantCode runs without
            // waiting, and its failure is only logged, so the user can go on to request a code
            // either way.
            step1.visibility = View.GONE
            tgSection.visibility = View.VISIBLE
            status.text = "① Открой @$BOT_USERNAME ② Нажми /start ③ Код придёт сам, введи его ниже"
            etCode.requestFocus()
            // Сразу регистрируем интент — бот ждёт /start
            registerWantCode()
        }

        // === Кнопка "Войти как гость" ===
        findViewById<Button>(R.id.btn_guest).setOnClickListener { btn ->
            // Off while the login runs, so a second tap cannot start a second one.
            btn.isEnabled = false
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    AuthApi.loginAsGuest()
                }
                // The button is enabled again before the result is handled, so after an error the
                // user can tap again; on success the activity finishes anyway.
                btn.isEnabled = true
                when (result) {
                    is AuthApi.Result.Ok -> {
                        // The returned deviceId is what is stored as the session token.
                        TokenStore.saveToken(this@LoginActivity, result.deviceId)
                        // The user JSON is stored only when it is non-empty and has no "ok" key: a
                        // body like {"ok":true} is not saved as a profile, while {"id":5} is.
                        result.user.let { user ->
                            if (user.length() > 0 && !user.has("ok")) {
                                TokenStore.saveUserJson(this@LoginActivity, user.toString())
                            }
                        }
                        openNextScreen()
                    }
                    is AuthApi.Result.Err -> {
                        Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_LONG).show()
                    }
                    else -> {}
                }
            }
        }

        // === Кнопка "Открыть бота вручную" ===
        findViewById<Button>(R.id.btn_open_bot).setOnClickListener {
            openBot()
        }

        // === Запросить код ===
        findViewById<Button>(R.id.btn_get_code).setOnClickListener {
            requestCode()
        }

        // === Проверить код ===
        findViewById<Button>(R.id.btn_verify).setOnClickListener {
            verifyCode()
        }

        // === Назад ===
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            tgSection.visibility = View.GONE
            step1.visibility = View.VISIBLE
            status.text = ""
            etCode.text.clear()
        }

        // The length filter and numeric input allow at most six digits, but verifyCode still
        // rejects shorter entries.
        etCode.filters = arrayOf(InputFilter.LengthFilter(6))
        etCode.inputType = InputType.TYPE_CLASS_NUMBER

        // Проверка кода по кнопке «Готово» на клавиатуре
        etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard's Done key runs the same check as the verify button; returning true
                // marks the action as handled.
                verifyCode()
                true
            } else false
        }
    }

    // --- Telegram бот ---

    private fun openBot() {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$BOT_USERNAME"))
            )
        } catch (e: Exception) {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$BOT_USERNAME"))
                )
            } catch (e: Exception) {
                Toast.makeText(this, "Telegram не установлен", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Сообщает серверу, что пользователь ждёт код от бота */
    private fun registerWantCode() {
        // The result is never shown to the user: Err is logged as a warning, and any other result
        // is logged as registered.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                AuthApi.wantTelegramCode()
            }
            when (result) {
                is AuthApi.Result.Err -> {
                    Log.w(TAG, "want-code failed: ${result.message}")
                }
                else -> {
                    Log.d(TAG, "want-code registered, waiting for bot /start")
                }
            }
        }
    }

    private fun requestCode() {
        // The progress bar and the disabled button stay in place until the response arrives, which
        // blocks duplicate send requests.
        progress.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_get_code).isEnabled = false
        status.text = "Отправляю запрос…"

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                AuthApi.sendTelegramCode()
            }

            progress.visibility = View.GONE
            findViewById<Button>(R.id.btn_get_code).isEnabled = true

            // SendCodeNoLink shows a retry hint with the bot name taken from the result, not from
            // BOT_USERNAME.
            when (result) {
                is AuthApi.Result.SendCodeSent -> {
                    status.text = "✅ Код отправлен в Telegram! Введи 6 цифр ниже ↓"
                    etCode.isEnabled = true
                    etCode.requestFocus()
                }
                is AuthApi.Result.SendCodeNoLink -> {
                    status.text = "⚠️ Сначала открой @${result.botUsername} и нажми /start, потом тапни 'Получить код' ещё раз"
                }
                is AuthApi.Result.Err -> {
                    status.text = "❌ ${result.message}"
                }
                else -> {
                    status.text = "❌ Не удалось получить код"
                }
            }
        }
    }

    private fun verifyCode() {
        val code = etCode.text.toString().trim()
        // The input is trimmed first; for example, "12345" sets a field error and returns without
        // any network call.
        if (code.length != 6) {
            etCode.error = "Введите все 6 цифр"
            return
        }

        progress.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_verify).isEnabled = false

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                AuthApi.verifyTelegramCode(code)
            }

            progress.visibility = View.GONE
            findViewById<Button>(R.id.btn_verify).isEnabled = true

            when (result) {
                is AuthApi.Result.Ok -> {
                    Log.d(TAG, "Telegram verify OK")
                    TokenStore.saveToken(this@LoginActivity, result.deviceId)
                    var telegramUsername: String? = null
                    // Profile data is saved only for a non-empty user object. A missing
                    // telegram_id defaults to 0, so only positive ids are stored.
                    if (result.user.length() > 0) {
                        TokenStore.saveUserJson(this@LoginActivity, result.user.toString())
                        // Сохраняем telegram_id
                        val tid = result.user.optLong("telegram_id", 0)
                        if (tid > 0) {
                            TokenStore.saveTelegramId(this@LoginActivity, tid)
                            Log.d(TAG, "Saved telegram_id=$tid")
                        }
                        // Логируем вход
                        telegramUsername = result.user.optString("telegram_username").takeIf { it.isNotBlank() && it != "null" }
                    }
                    // telegram_username counts as absent when it is blank or the literal "null",
                    // which optString returns for a JSON null, so analytics gets null instead.
                    AppAnalytics.loginViaTelegram(true, telegramUsername)
                    Toast.makeText(this@LoginActivity, "Вход выполнен!", Toast.LENGTH_SHORT).show()
                    openNextScreen()
                }
                is AuthApi.Result.Err -> {
                    AppAnalytics.loginViaTelegram(false)
                    status.text = "❌ ${result.message}"
                    // On Err the field is cleared for a fresh attempt; the generic failure branch
                    // below keeps what was typed.
                    etCode.text.clear()
                    etCode.requestFocus()
                }
                else -> {
                    AppAnalytics.loginViaTelegram(false)
                    status.text = "❌ Не удалось войти"
                }
            }
        }
    }

    private fun openNextScreen() {
        // Guests and users whose stored JSON has a non-blank role go to the map; everyone else
        // goes to role selection. For example, {"role":"driver"} goes to the map, while
        // {"role":""} or unparseable JSON goes to role selection unless the user is a guest.
        val isGuest = TokenStore.isGuest(this)
        val hasRole = try {
            val raw = TokenStore.getUserJson(this)
            val json = JSONObject(raw ?: "{}")
            json.optString("role", "").isNotBlank()
        } catch (_: Exception) { false }
        // Гость или пользователь с ролью — на карту, иначе — выбор роли
        val target = if (isGuest || hasRole) {
            MainMapActivity::class.java
        } else {
            RoleSelectionActivity::class.java
        }
        startActivity(Intent(this, target))
        // finish removes the login screen from the back stack, so Back does not return here.
        finish()
    }

    private fun isUserLoggedIn(): Boolean {
        val token = TokenStore.getToken(this)
        // A token alone is not enough: it must be non-blank and paired with either the verified
        // flag or the guest flag.
        return !token.isNullOrBlank() && (TokenStore.isVerified(this) || TokenStore.isGuest(this))
    }

    override fun onResume() {
        super.onResume()
        // The check runs again on every resume, so a session saved while this screen was in the
        // background moves the user on.
        if (isUserLoggedIn()) {
            openNextScreen()
        }
    }
}
