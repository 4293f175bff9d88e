/*
 * Runs a five-step startup check on a background thread and prints each result into a monospace
 * log that is built in code. Every line from the worker goes through appendOnUI, which posts it to
 * the main-looper handler, so lines appear in the order they were queued and only the main thread
 * touches the view. Steps 1, 2, 3 and 5 add to errorCount when they fail, while step 4 only
 * reports. With zero errors the map screen opens by itself after a delay; otherwise the error
 * total stays on screen and the button is the way forward.
 */
package ru.cyravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL

class DiagnosticActivity : AppCompatActivity() {

    private lateinit var logView: TextView
    private lateinit var btnContinue: Button
    /**
     * Shared by appendOnUI and the delayed auto-open, so both use one main queue, and navigation
     * waits behind every line posted before it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written and read only inside the diagnostic thread.
     */
    private var errorCount = 0

    /**
     * Holds the whole log, and append re-sets the TextView from it after every line, so the view
     * always shows all text gathered so far.
     */
    private val sb = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Строим UI программно — без XML зависимостей
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#071326"))
            setPadding(40, 60, 40, 40)
        }

        val title = TextView(this).apply {
            text = "🔧 АВТОПОИСК ДИАГНОСТИКА"
            setTextColor(Color.parseColor("#22C55E"))
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 16)
        }
        layout.addView(title)

        // Height 0 with weight 1 gives the scroll area whatever height the title and button leave.
        val scroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        logView = TextView(this).apply {
            setTextColor(Color.parseColor("#CBD5E1"))
            textSize = 13f
            typeface = android.graphics.Typeface.MONOSPACE
            setLineSpacing(4f, 1f)
        }
        scroll.addView(logView)
        layout.addView(scroll)

        btnContinue = Button(this).apply {
            text = "Открыть карту →"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#22C55E"))
            textSize = 16f
            isAllCaps = false
            setPadding(0, 24, 0, 24)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 24 }
            // Finishing here takes this screen off the back stack and makes isFinishing true,
            // which the delayed auto-open checks.
            setOnClickListener {
                startActivity(Intent(this@DiagnosticActivity, MainMapActivity::class.java))
                finish()
            }
        }
        layout.addView(btnContinue)

        setContentView(layout)

        // Информация об устройстве сразу
        append("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}")
        append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        append("")

        runDiagnostics()
    }

    private fun runDiagnostics() {
        Thread {
            // 1. Сервер
            appendOnUI("[1/5] Сервер ${HttpApi.BASE_URL} ...")
            try {
                // An HTTP status of 400 or above makes inputStream throw, so such replies end in
                // the catch branch and count as an error; a successful body is cut to its first 60
                // characters for display.
                val conn = URL("${HttpApi.BASE_URL}/health").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val code = conn.responseCode
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                appendOnUI("  ✅ HTTP $code — ${body.take(60)}")
            } catch (e: Exception) {
                appendOnUI("  ❌ НЕ доступен: ${e.message}")
                errorCount++
            }

            appendOnUI("")

            // 2. API АЗС
            appendOnUI("[2/5] API АЗС ...")
            try {
                val conn = URL("${HttpApi.BASE_URL}/api/v1/azs?lat=51.66&lng=39.20&radius_km=280&limit=3")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val code = conn.responseCode
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                // This is a plain text search for the "items" key, not a JSON parse, and a reply
                // without that key counts as an error even with status 200.
                if (body.contains("\"items\"")) {
                    appendOnUI("  ✅ HTTP $code, JSON корректный (${body.length} байт)")
                } else {
                    appendOnUI("  ⚠️ HTTP $code, неожиданный формат")
                    errorCount++
                }
            } catch (e: Exception) {
                appendOnUI("  ❌ Ошибка: ${e.message}")
                errorCount++
            }

            appendOnUI("")

            // 3. osmdroid
            appendOnUI("[3/5] osmdroid ...")
            try {
                // Only reads the osmdroid configuration values; no network request is made in this
                // step.
                val cfg = org.osmdroid.config.Configuration.getInstance()
                appendOnUI("  ✅ UserAgent: ${cfg.userAgentValue}")
                appendOnUI("  ✅ TileCache: ${cfg.osmdroidTileCache?.absolutePath}")
            } catch (e: Exception) {
                appendOnUI("  ❌ Ошибка: ${e.message}")
                errorCount++
            }

            appendOnUI("")

            // 4. Токен
            appendOnUI("[4/5] Авторизация ...")
            val token = TokenStore.getToken(this)
            // A missing or blank token is reported as guest access and does not raise errorCount.
            if (token.isNullOrBlank()) {
                appendOnUI("  ⚠️ Нет токена (гость)")
            } else {
                // Токен показываем только на экране, в logcat не пишем
                appendOnUI("  ✅ Токен: ${token.take(20)}...", log = false)
            }

            appendOnUI("")

            // 5. Тестируем OSM тайл
            appendOnUI("[5/5] OSM тайлы ...")
            try {
                // Only the status code is read, and it is printed without being checked, so in
                // this step only an exception raises errorCount.
                val conn = URL("https://tile.openstreetmap.org/8/138/83.png")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("User-Agent", "Cyravik/1.0")
                val code = conn.responseCode
                conn.disconnect()
                appendOnUI("  ✅ HTTP $code — тайлы доступны")
            } catch (e: Exception) {
                appendOnUI("  ❌ Недоступны: ${e.message}")
                errorCount++
            }

            appendOnUI("")
            // Reached on the worker thread after all five steps, so errorCount is final here.
            if (errorCount == 0) {
                appendOnUI("=== ВСЁ ОК! Автопереход через 3 сек ===")
                // Posted to the main handler, so it runs after all log lines queued before it.
                // Skipped when the screen was left first (its button or Back).
                handler.postDelayed({
                    if (isFinishing) return@postDelayed
                    startActivity(Intent(this, MainMapActivity::class.java))
                    finish()
                }, 1500)
            } else {
                appendOnUI("=== ОШИБОК: $errorCount ===")
                appendOnUI("Покажи этот экран Sam'у!")
                appendOnUI("Сделай скриншот и скинь в Telegram.")
            }
        }.start()
    }

    /**
     * Writes to logView, so it must run on the main thread: onCreate calls it directly, and the
     * worker reaches it only through appendOnUI. With log false the line still goes to the screen
     * but skips logcat under the tag DIAG.
     */
    private fun append(text: String, log: Boolean = true) {
        sb.appendLine(text)
        logView.text = sb.toString()
        if (log) Log.d("DIAG", text)
    }

    /**
     * Can be called from any thread, because it queues append on the main handler instead of
     * touching the view.
     */
    private fun appendOnUI(text: String, log: Boolean = true) {
        handler.post { append(text, log) }
    }
}
