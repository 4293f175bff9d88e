/*
 * Shows a list of driver roles, sends the chosen one to the backend and then opens the map screen.
 * On create it draws seven built-in roles at once, then fetches roles through HttpApiExt.getRoles
 * on the IO dispatcher and replaces the rows only if a non-empty, fully valid JSON array comes
 * back. Row taps and the skip button all go through onRoleSelected, where roleSent lets just one
 * setRole request start. Both the back button and system back clear TokenStore and return to
 * LoginActivity.
 */
package ru.cyravik.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class RoleSelectionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "RoleSelectionActivity"
    }

    /**
     * Assigned in onCreate before either render method runs; reading it earlier would throw
     * because it is lateinit.
     */
    private lateinit var rolesContainer: LinearLayout
    /** Set by the first role tap or skip. */
    private var roleSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_role_selection)

        rolesContainer = findViewById(R.id.roles_container)

        // ⭐ Сразу отрисовываем встроенный список ролей, затем пробуем загрузить его с бэкенда.
        Log.d(TAG, "Rendering fallback roles immediately")
        // Drawing synchronously first means the screen has choices while the network request is
        // still pending.
        renderRolesInline()

        // Launched in lifecycleScope, so the request is cancelled if the activity is destroyed
        // before it answers.
        loadRolesFromBackend()

        findViewById<Button>(R.id.btn_skip).setOnClickListener {
            Log.d(TAG, "Skip button pressed, using 'car' as default")
            // Skip uses the same guarded path as a row tap, so it cannot send a second role after
            // one was already chosen.
            onRoleSelected("car", "Автолюбитель")
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            Log.d(TAG, "Back button pressed, returning to Login")
            // Clearing the stored tokens before opening Login signs the user out; onBackPressed
            // repeats these three steps.
            TokenStore.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /** ⭐ Отрисовка ролей инлайн — на случай если HttpApiExt.getRoles вернул ошибку */
    private fun renderRolesInline() {
        // Each Triple is the code sent to the backend, the label shown and echoed in the toast,
        // and the icon text; the hint is looked up by code.
        val roles = listOf(
            Triple("car",         "Автолюбитель",   "🚗"),
            Triple("trucker",     "Дальнобойщик",   "🚛"),
            Triple("motorcycle",  "Мотоциклист",    "🏍️"),
            Triple("commercial",  "Коммерческое авто", "🚐"),
            Triple("taxi",        "Таксист",        "🚕"),
            Triple("bus",         "Автобус",        "🚌"),
            Triple("special",     "Спецтехника",    "🚜")
        )
        try {
            // Clearing first keeps rows from being duplicated if this runs again.
            rolesContainer.removeAllViews()
            val inflater = layoutInflater
            for ((code, label, icon) in roles) {
                // Passing the container with attachToRoot false gives the row its layout params,
                // while addView below does the actual attaching.
                val item = inflater.inflate(R.layout.item_role, rolesContainer, false)
                item.findViewById<TextView>(R.id.role_icon).text = icon
                item.findViewById<TextView>(R.id.role_label).text = label
                item.findViewById<TextView>(R.id.role_hint).text = hintForRole(code)
                item.setOnClickListener { onRoleSelected(code, label) }
                rolesContainer.addView(item)
            }
            Log.d(TAG, "Inline roles rendered: ${roles.size}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to render inline roles", e)
            // Если даже это сломалось — показываем хотя бы текст
            android.widget.Toast.makeText(this, "Ошибка UI: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /** Пробуем загрузить с бэкенда — если получилось, перерисовываем UI */
    private fun loadRolesFromBackend() {
        lifecycleScope.launch {
            // The request runs off the main thread; the code after it resumes on the main thread,
            // where lifecycleScope runs, so it can touch views.
            val result = withContext(Dispatchers.IO) {
                HttpApiExt.getRoles(this@RoleSelectionActivity)
            }
            when (result) {
                is HttpApiExt.Result.Ok -> {
                    Log.d(TAG, "Got ${result.body.length} bytes from backend, re-rendering")
                    try {
                        val arr = JSONArray(result.body)
                        // An empty array leaves the built-in rows in place instead of blanking the
                        // list.
                        if (arr.length() > 0) {
                            renderFromJsonArray(arr)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Backend JSON parse error (keeping inline roles): ${e.message}")
                    }
                }
                is HttpApiExt.Result.Err -> {
                    Log.w(TAG, "Backend roles unavailable (${result.code}), keeping inline roles")
                }
            }
        }
    }

    private fun renderFromJsonArray(arr: JSONArray) {
        val inflater = layoutInflater
        // Every entry's keys are read first, so one that throws leaves the inline roles shown.
        for (i in 0 until arr.length()) arr.getJSONObject(i).run { getString("code"); getString("label"); getString("icon") }
        // Reached only when every entry is an object with code, label and icon, so the old rows
        // are removed just when a full replacement can be drawn.
        rolesContainer.removeAllViews()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val code = obj.getString("code")
            val label = obj.getString("label")
            val icon = obj.getString("icon")
            // A missing hint key falls back to the local text: an entry with code "bus" and no
            // hint shows the built-in bus hint, and an unknown code shows an empty hint.
            val hint = obj.optString("hint", hintForRole(code))

            val item = inflater.inflate(R.layout.item_role, rolesContainer, false)
            item.findViewById<TextView>(R.id.role_icon).text = icon
            item.findViewById<TextView>(R.id.role_label).text = label
            item.findViewById<TextView>(R.id.role_hint).text = hint

            // Each listener captures its own entry's code and label.
            item.setOnClickListener {
                onRoleSelected(code, label)
            }
            rolesContainer.addView(item)
        }
    }

    private fun onRoleSelected(code: String, label: String) {
        // Only the first tap counts: both outcomes below leave this screen.
        if (roleSent) return
        // Set on the main thread before the coroutine starts, so a second tap during the request
        // returns early; it is never reset because both result branches finish the activity.
        roleSent = true
        Log.d(TAG, "Selected role: $code ($label)")
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                HttpApiExt.setRole(this@RoleSelectionActivity, code)
            }
            when (result) {
                is HttpApiExt.Result.Ok -> {
                    // The response body is stored as the user JSON before the map screen opens.
                    TokenStore.saveUserJson(this@RoleSelectionActivity, result.body)
                    android.widget.Toast.makeText(this@RoleSelectionActivity,
                        "✅ Роль: $label (+5 баллов)", android.widget.Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@RoleSelectionActivity, MainMapActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                is HttpApiExt.Result.Err -> {
                    // A failed request does not block the user: it is logged and then follows the
                    // same navigation as success.
                    Log.w(TAG, "setRole failed: ${result.message}, proceeding anyway")
                    android.widget.Toast.makeText(this@RoleSelectionActivity,
                        "Роль сохранена локально: $label", android.widget.Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@RoleSelectionActivity, MainMapActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Covers the seven built-in codes; any other code gives an empty string, which also serves as
     * the fallback for backend entries without a hint.
     */
    private fun hintForRole(code: String): String = when (code) {
        "car"        -> "топливо · очереди · дорожные события"
        "trucker"    -> "грузы · весовой · стоянки · душ · ремонт"
        "motorcycle" -> "заправки · маршруты · мотосервис"
        "commercial" -> "грузы · стоянки · кафе"
        "taxi"       -> "дешёвое топливо · пробки · мойки"
        "bus"        -> "маршруты · остановки · расписание"
        "special"    -> "трассы · площадки · топливо для спецтехники"
        else         -> ""
    }

    /**
     * super is not called, so the default back behaviour is replaced by the same sign-out and
     * return to Login as btn_back.
     */
    override fun onBackPressed() {
        Log.d(TAG, "System back pressed, returning to Login")
        TokenStore.clear(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
