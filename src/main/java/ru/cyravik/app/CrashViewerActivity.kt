/*
 * Builds a scrollable crash screen entirely in code, with no layout file. It looks for
 * crashes/last_crash.txt under the app's external files directory and always shows that path. If
 * the file exists, its text is read on the main thread in onCreate and shown with a hint, a
 * selectable monospace block and a Continue button. If the file is missing, a short "no crashes"
 * note is shown instead.
 */
package ru.cyravik.app

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class CrashViewerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CrashViewerActivity"
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // Whatever writes the report must use this same directory and relative name, or this
        // screen reports no crash.
        val crashFile = File(getExternalFilesDir(null), "crashes/last_crash.txt")

        val scrollView = android.widget.ScrollView(this).apply {
            // 0xFF071326 is larger than Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps
            // the low 32 bits, which gives the negative Int that setBackgroundColor expects for
            // this opaque ARGB color.
            setBackgroundColor(0xFF071326.toInt())
        }

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the space changes with screen density; dpToPx is not
            // applied here.
            setPadding(48, 80, 48, 48)
        }

        val title = android.widget.TextView(this).apply {
            text = "💥 Краш записан"
            textSize = 24f
            setTextColor(0xFFEF4444.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        layout.addView(title)

        val path = android.widget.TextView(this).apply {
            text = "Файл: ${crashFile.absolutePath}"
            textSize = 11f
            setTextColor(0xFF94A3B8.toInt())
        }
        // topMargin is also in pixels, and it spaces the path line below the title.
        val pathParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 16 }
        layout.addView(path, pathParams)

        if (crashFile.exists()) {
            // A read failure does not end the screen. The error text takes the report's place, so
            // the hint and button still appear.
            val content = try {
                crashFile.readText()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read crash file", e)
                "❌ Ошибка чтения файла: ${e.message}"
            }

            val hint = android.widget.TextView(this).apply {
                text = "📸 Сделай скриншот этого экрана и пришли мне — я увижу что упало и починю за 5 минут."
                textSize = 14f
                setTextColor(0xFF22C55E.toInt())
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            val hintParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
            layout.addView(hint, hintParams)

            val crashText = android.widget.TextView(this).apply {
                text = content
                textSize = 11f
                setTextColor(0xFFE2E8F0.toInt())
                setBackgroundColor(0xFF0F1A2E.toInt())
                setPadding(24, 24, 24, 24)
                typeface = android.graphics.Typeface.MONOSPACE
                // Selectable text lets the user copy the report as well as take a screenshot of
                // it.
                setTextIsSelectable(true)
            }
            val crashParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
            layout.addView(crashText, crashParams)

            val continueButton = android.widget.Button(this).apply {
                text = "Продолжить →"
                setBackgroundColor(0xFF22C55E.toInt())
                setTextColor(0xFFFFFFFF.toInt())
                setOnClickListener {
                    // finish() removes this screen, so Back from the login screen does not return
                    // to it.
                    startActivity(Intent(this@CrashViewerActivity, LoginActivity::class.java))
                    finish()
                }
            }
            val buttonParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 120
            ).apply { topMargin = 32 }
            layout.addView(continueButton, buttonParams)
        } else {
            val success = android.widget.TextView(this).apply {
                text = "✅ Крашей не найдено!\n\nФайл last_crash.txt не существует.\nВсё работает штатно."
                textSize = 14f
                setTextColor(0xFF94A3B8.toInt())
            }
            val successParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 32 }
            layout.addView(success, successParams)
        }

        // A ScrollView accepts only one child, so every view goes into the LinearLayout first.
        scrollView.addView(layout)
        setContentView(scrollView)
    }
}
