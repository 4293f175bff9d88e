package ru.cyravik.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

/**
 * SplashActivity — стартовый экран.
 *
 * - Показывает layout сплэша и ждёт небольшую задержку.
 * - Проверяет наличие токена и статус (верифицирован или гость).
 * - Если в userJson есть роль → переходит в MainMapActivity.
 * - Если токен есть, но роли нет → в RoleSelectionActivity.
 * - Иначе → в LoginActivity.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
        private const val SPLASH_DELAY_MS = 1500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Включаем crash-reporter сразу, до любых проверок.
        CrashReporter.install(applicationContext)
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "Splash started (v2.7)")

        // Показываем сплэш-экран, потом переходим
        // Back during the delay finishes the splash, and then nothing opens.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) navigateNext()
        }, SPLASH_DELAY_MS)
    }

    private fun navigateNext() {
        // With a non-blank token, isVerified or isGuest always holds, since one needs a non-blank
        // userJson and the other a blank one, so only the token decides this branch.
        val alreadyVerified = TokenStore.getToken(this)?.isNotBlank() == true &&
            (TokenStore.isVerified(this) || TokenStore.isGuest(this))

        if (alreadyVerified) {
            // Любая ошибка разбора userJson считается отсутствием роли
            val hasRole = try {
                TokenStore.getUserJson(this)?.let {
                    // A missing role key yields an empty string and counts as no role, the same as
                    // a blank role.
                    JSONObject(it).optString("role", "").isNotBlank()
                } ?: false
            } catch (e: Exception) { false }
            if (hasRole) {
                Log.d(TAG, "→ MainMapActivity (logged in + has role)")
                val intent = Intent(this, MainMapActivity::class.java)
                // Если Splash пришёл с deep-link — форвардим его в MainMapActivity.
                if (getIntent()?.action == Intent.ACTION_VIEW && getIntent()?.data != null) {
                    val deepLinkUri = getIntent().data
                    Log.d(TAG, "forwarding deep link to MainMapActivity: $deepLinkUri")
                    intent.action = Intent.ACTION_VIEW
                    intent.data = deepLinkUri
                }
                startActivity(intent)
            } else {
                Log.d(TAG, "→ RoleSelectionActivity (logged in, no role)")
                startActivity(Intent(this, RoleSelectionActivity::class.java))
            }
            // Splash is finished on every path, so Back never returns to it.
            finish()
            return
        }

        Log.d(TAG, "→ LoginActivity (not logged in)")
        // A missing or blank token always ends up here.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
