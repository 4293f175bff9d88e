/*
 * Displays the driver's home screen: a greeting taken from the stored user JSON, a count of
 * drivers online, a list of server-provided cards, and navigation buttons. onCreate binds the
 * views, wires the click listeners, schedules a repeating heartbeat and starts one coroutine that
 * fetches the cards and the online count on the IO dispatcher before rendering both on the main
 * thread. The heartbeat Handler and its Runnable are shared between onCreate, which schedules it,
 * and onDestroy, which cancels it.
 */
package ru.cyravik.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HomeActivity"
        /**
         * The first heartbeat goes out one interval after onCreate, not at once, so a screen
         * closed within 60 seconds sends none.
         */
        private const val HEARTBEAT_INTERVAL_MS = 60_000L // 60 сек
    }

    private lateinit var tvOnlineCount: TextView
    private lateinit var tvGreeting: TextView
    private lateinit var cardsContainer: LinearLayout
    /**
     * Bound to the main looper, so the heartbeat Runnable runs on the UI thread and only launches
     * the network call from there.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Lateinit because the Runnable reposts itself by reading this property, which must hold it
     * before the first run.
     */
    private lateinit var heartbeatRunnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        tvOnlineCount = findViewById(R.id.tv_online_count)
        tvGreeting = findViewById(R.id.tv_greeting)
        cardsContainer = findViewById(R.id.cards_container)

        // Показываем имя из сохранённых данных пользователя (если есть)
        renderGreeting()

        // Кнопка "Открыть карту"
        findViewById<Button>(R.id.btn_open_map).setOnClickListener {
            startActivity(Intent(this, MainMapActivity::class.java))
        }

        // Кнопка панели активности
        findViewById<Button>(R.id.btn_activity_panel).setOnClickListener {
            startActivity(Intent(this, ActivityStatsActivity::class.java))
        }

        // Нижняя навигация
        setupBottomNav()

        // Heartbeat (каждые 60 сек)
        heartbeatRunnable = Runnable {
            // Each tick launches a separate coroutine, so a slow request does not delay the next
            // scheduled tick.
            sendHeartbeat()
            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
        }
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)

        // Загружаем онлайн-счётчик и карточки
        loadHomeData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending tick. Without this the Handler would keep reposting the Runnable,
        // and with it this Activity, after destruction.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
    }

    private fun renderGreeting() {
        val userJson = TokenStore.getUserJson(this)
        val name = try {
            // A null stored user becomes "{}", so it takes the same fallback path as missing keys.
            // For example, with name "  " and telegram_username "ivan" the greeting is "Привет,
            // ivan 👋". Malformed JSON is caught and also yields "водитель".
            val u = JSONObject(userJson ?: "{}")
            u.optString("name").takeIf { it.isNotBlank() }
                ?: u.optString("telegram_username").takeIf { it.isNotBlank() }
                ?: "водитель"
        } catch (_: Exception) { "водитель" }
        tvGreeting.text = "Привет, $name 👋"
    }

    private fun loadHomeData() {
        lifecycleScope.launch {
            // The two requests run one after the other, cards first. Neither result is shown until
            // both have returned.
            val cardsResult = withContext(Dispatchers.IO) {
                HttpApiExt.getHomeCards(this@HomeActivity)
            }
            val onlineResult = withContext(Dispatchers.IO) {
                HttpApiExt.onlineCount(this@HomeActivity)
            }

            // Онлайн-счётчик
            when (onlineResult) {
                is HttpApiExt.Result.Ok -> {
                    try {
                        val json = JSONObject(onlineResult.body)
                        // A missing or non-numeric "online" field shows as 0. If parsing throws,
                        // the previous label text is left as it was.
                        val count = json.optInt("online", 0)
                        tvOnlineCount.text = "Онлайн: $count водителей"
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to parse online count: ${e.message}")
                    }
                }
                is HttpApiExt.Result.Err -> {
                    Log.w(TAG, "Online count error: ${onlineResult.message}")
                }
            }

            // Карточки
            when (cardsResult) {
                is HttpApiExt.Result.Ok -> renderCards(cardsResult.body)
                is HttpApiExt.Result.Err -> {
                    Log.w(TAG, "Home cards error: ${cardsResult.message}")
                    Toast.makeText(this@HomeActivity, "Ошибка загрузки", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun renderCards(json: String) {
        try {
            val root = JSONObject(json)
            // Without a "cards" array the method returns before clearing, so cards already on
            // screen stay visible.
            val arr = root.optJSONArray("cards") ?: return
            // Clearing before the loop keeps a repeat load from appending duplicates. An exception
            // part-way through leaves only the cards added so far.
            cardsContainer.removeAllViews()
            val inflater = layoutInflater
            for (i in 0 until arr.length()) {
                val card = arr.getJSONObject(i)
                // Inflated with attachToRoot false so the container's layout params apply, then
                // added explicitly below.
                val v = inflater.inflate(R.layout.item_home_card, cardsContainer, false)
                v.findViewById<TextView>(R.id.card_icon).text = card.optString("icon", "📌")
                v.findViewById<TextView>(R.id.card_title).text = card.optString("title", "—")
                // Count and unit are joined with a space: {"count":3,"unit":"АЗС"} gives "3 АЗС"
                // here and "3" in the count field. Without a unit it gives "3 " with a trailing
                // space.
                v.findViewById<TextView>(R.id.card_subtitle).text =
                    "${card.optInt("count", 0)} ${card.optString("unit", "")}"
                v.findViewById<TextView>(R.id.card_count).text =
                    card.optInt("count", 0).toString()
                val action = card.optString("action", "")
                // Each listener captures its own card object and action string from this
                // iteration.
                v.setOnClickListener { onCardClicked(action, card) }
                cardsContainer.addView(v)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to render cards: ${e.message}")
        }
    }

    private fun onCardClicked(action: String, card: JSONObject) {
        when (action) {
            "open_azs_list" -> startActivity(Intent(this, MainMapActivity::class.java))
            "open_events" -> {
                // Заглушка
                Toast.makeText(this, "События — после Недели 2", Toast.LENGTH_SHORT).show()
            }
            "open_cafes" -> {
                // Заглушка
                Toast.makeText(this, "Кафе — после Недели 2", Toast.LENGTH_SHORT).show()
            }
            "open_cargo" -> {
                // Заглушка
                Toast.makeText(this, "Грузы — после Недели 2", Toast.LENGTH_SHORT).show()
            }
            "open_feed" -> {
                // Заглушка
                Toast.makeText(this, "Лента — Неделя 2", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Any action not listed, including an empty one, lands here. A card without a
                // title shows "Открываем ...".
                Toast.makeText(this, "Открываем ${card.optString("title")}...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendHeartbeat() {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { HttpApiExt.heartbeat(this@HomeActivity) }
            // Only failures are logged. A successful response is ignored, and the heartbeat is not
            // retried before the next tick.
            if (r is HttpApiExt.Result.Err) {
                Log.w(TAG, "Heartbeat error: ${r.message}")
            }
        }
    }

    // Настройка нижней навигации
    private fun setupBottomNav() {
        // Both the map item and the profile item open MainMapActivity. The other items only show a
        // toast.
        findViewById<android.view.View>(R.id.nav_map).setOnClickListener {
            startActivity(Intent(this, MainMapActivity::class.java))
        }
        findViewById<android.view.View>(R.id.nav_feed).setOnClickListener {
            // Заглушка
            Toast.makeText(this, "Лента — Неделя 2", Toast.LENGTH_SHORT).show()
        }
        findViewById<android.view.View>(R.id.nav_fav).setOnClickListener {
            // Заглушка
            Toast.makeText(this, "Избранное — скоро", Toast.LENGTH_SHORT).show()
        }
        findViewById<android.view.View>(R.id.nav_community).setOnClickListener {
            // Заглушка
            Toast.makeText(this, "Сообщество — Неделя 2", Toast.LENGTH_SHORT).show()
        }
        findViewById<android.view.View>(R.id.nav_profile).setOnClickListener {
            startActivity(Intent(this, MainMapActivity::class.java))
        }
    }
}
