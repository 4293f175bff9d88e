/*
 * Builds a dark-themed statistics screen entirely in code and fills it from a server response.
 * onCreate first installs the view tree from createLayout, where each of six cards gets a value
 * TextView whose id is found by resource name, then starts loadStats. loadStats fetches the stats
 * on the IO dispatcher and, back on the main thread, passes an Ok body to applyStats or logs and
 * toasts an Err. applyStats reads six integer fields and writes each through setValue, which
 * repeats the same id-name lookup, so the names in the metric list and in applyStats must match.
 * Until values arrive, or if loading fails, each card shows a dash.
 */
package ru.cyravik.app

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ──────────────────────────────────────────────────────────────────
 * Экран "📊 Панель активности" — показывает онлайн водителей, АЗС,
 * сообщения, грузы, события, подтверждения. Данные грузятся с сервера.
 * ──────────────────────────────────────────────────────────────────
 */
class ActivityStatsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivityStatsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content must be set before loadStats starts, because applyStats finds the value
        // views with findViewById on this view tree.
        setContentView(createLayout())
        loadStats()
    }

    // ────────────────────────────────────────────────────────────
    // createLayout — строим UI полностью программно
    // ────────────────────────────────────────────────────────────

    private data class MetricSpec(
        val icon: String,
        val title: String,
        val id: String,         // имя id-ресурса: stat_online и т.д.
        val unit: String,
        val valueColor: Int,
    )

    /**
     * Returns a ScrollView holding one vertical column: title, subtitle, a three-row grid of two
     * cards each, and a button; padding, margins and heights here are given in raw pixels.
     */
    private fun createLayout(): View {
        val ctx = this
        
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(0xFF071326.toInt()) // dark navy
        }
        
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
        }
        
        // Заголовок
        root.addView(TextView(ctx).apply {
            text = "📊 Панель активности"
            textSize = 28f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        
        root.addView(TextView(ctx).apply {
            text = "Данные обновляются в реальном времени"
            textSize = 13f
            setTextColor(0xFF94A3B8.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12 }
        })

        // 6 карточек метрик
        val metrics = listOf(
            MetricSpec("👥", "Сейчас онлайн",          "stat_online",       "водителей",   0xFF22C55E.toInt()),
            MetricSpec("⛽", "АЗС обновлено",          "stat_azs",          "за час",      0xFF3B82F6.toInt()),
            MetricSpec("💬", "Сообщений сегодня",       "stat_messages",     "за сутки",    0xFFF59E0B.toInt()),
            MetricSpec("🚛", "Новых грузов",            "stat_cargo",        "за 24ч",      0xFFA855F7.toInt()),
            MetricSpec("⚠️", "Дорожных событий",       "stat_events",       "на карте",    0xFFEAB308.toInt()),
            MetricSpec("✅",  "Подтверждений",          "stat_confirms",     "за сегодня",  0xFF22C55E.toInt()),
        )

        // Сетка 3×2
        val grid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(grid, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 32 })

        /**
         * Three rows of two cells use all six metrics in list order.
         */
        for (row in 0 until 3) {
            val rowLayout = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            grid.addView(rowLayout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { if (row > 0) topMargin = 16 })
            
            for (col in 0 until 2) {
                // The cell index is row * 2 + col, so row 0 takes indices 0 and 1, and row 2, col
                // 1 takes index 5, the confirmations spec.
                val m = metrics[row * 2 + col]
                val card = createCard(m)
                // Zero width with weight 1 makes the two cards in a row share its width equally;
                // the 16 px left margin separates the second card from the first.
                rowLayout.addView(card, LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { if (col > 0) leftMargin = 16 })
            }
        }

        // Кнопка "Перейти в ленту"
        root.addView(Button(ctx).apply {
            text = "Перейти в ленту событий →"
            setBackgroundColor(0xFF22C55E.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                140
            ).apply { topMargin = 32 }
            
            // The button only shows a short toast and opens no other screen.
            setOnClickListener {
                Toast.makeText(ctx, "Лента — Неделя 2", Toast.LENGTH_SHORT).show()
            }
        })
        
        scroll.addView(root)
        return scroll
    }

    /**
     * Builds one card as a vertical stack of icon, value, title and unit texts; only the value
     * view gets an id, so it is the only text rewritten later.
     */
    private fun createCard(m: MetricSpec): View {
        val ctx = this
        
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF16233A.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                200
            ).apply {
                setMargins(0, 0, 0, 0)
            }
            setPadding(32, 24, 32, 24)
            gravity = android.view.Gravity.START
        }

        // Иконка
        card.addView(TextView(ctx).apply {
            text = m.icon
            textSize = 24f
        })

        // Значение (крупно)
        card.addView(TextView(ctx).apply {
            // Looks up the id resource named by m.id in this package; setValue repeats the same
            // lookup to find this view again.
            id = ctx.resources.getIdentifier(m.id, "id", ctx.packageName)
            // The dash is a placeholder until applyStats replaces it, and it stays if loading or
            // parsing fails.
            text = "—"
            textSize = 26f
            setTextColor(m.valueColor)
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12 }
        })

        // Название метрики
        card.addView(TextView(ctx).apply {
            text = m.title
            textSize = 12f
            setTextColor(0xFF94A3B8.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 4 }
        })

        // Единица измерения
        card.addView(TextView(ctx).apply {
            text = m.unit
            textSize = 10f
            setTextColor(0xFF94A3B8.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 2 }
        })

        return card
    }

    // ────────────────────────────────────────────────────────────
    // loadStats — тянем с сервера (HttpApiExt.getActivityStats)
    // При ошибке остаются "—" в полях, экран всё равно показывается.
    // ────────────────────────────────────────────────────────────

    private fun loadStats() {
        // lifecycleScope runs this block on the main thread and cancels it when the activity is
        // destroyed, so the UI updates after the fetch need no further thread switch.
        lifecycleScope.launch {
            // The request runs on the IO dispatcher to keep network work off the main thread;
            // withContext suspends until the Result is returned.
            val result = withContext(Dispatchers.IO) {
                HttpApiExt.getActivityStats(this@ActivityStatsActivity)
            }
            // Ok hands its body to applyStats; Err leaves the cards unchanged and reports the
            // message both in the log and in a long toast.
            when (result) {
                is HttpApiExt.Result.Ok -> applyStats(result.body)
                is HttpApiExt.Result.Err -> {
                    Log.w(TAG, "Activity stats error: ${result.message}")
                    // Пусто — в полях остаются "—"
                    Toast.makeText(
                        this@ActivityStatsActivity,
                        "Ошибка: ${result.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Maps six JSON keys to the six card ids; optInt gives 0 for a missing or non-numeric key, so
     * a partial response shows 0 in those cards rather than a dash.
     */
    private fun applyStats(json: String) {
        // Malformed JSON throws from the JSONObject constructor before any setValue runs, so all
        // cards keep their dash and only an error is logged.
        try {
            val obj = JSONObject(json)
            setValue("stat_online",   obj.optInt("online", 0).formatNumber())
            setValue("stat_azs",      obj.optInt("azs_updated_hour", 0).formatNumber())
            setValue("stat_messages", obj.optInt("messages_day", 0).formatNumber())
            setValue("stat_cargo",    obj.optInt("new_cargo_day", 0).formatNumber())
            setValue("stat_events",   obj.optInt("road_events", 0).formatNumber())
            setValue("stat_confirms", obj.optInt("confirmations_day", 0).formatNumber())
            
            Log.d(TAG, "Activity stats updated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply stats", e)
        }
    }

    /**
     * Resolves the id by name at call time; the safe call skips the write when findViewById
     * returns no view.
     */
    private fun setValue(idName: String, value: String) {
        val id = resources.getIdentifier(idName, "id", packageName)
        findViewById<TextView>(id)?.text = value
    }

    /**
     * Formats with the default locale's grouping and then turns commas into spaces: with comma
     * grouping, 1234567 becomes "1,234,567" and then "1 234 567".
     */
    private fun Int.formatNumber(): String {
        // 1234567 → "1 234 567"
        return "%,d".format(this).replace(',', ' ')
    }
}
