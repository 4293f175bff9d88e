/*
 * Builds the add-station dialog in code. Fuel networks are loaded on the IO dispatcher before
 * anything is shown. Fields for name, network, fuels, address and an optional gallery logo are
 * added to one vertical container. The logo preview and chosen URI are kept in fragment fields so
 * the image-picker result can reach this dialog. The positive button validates the input and hands
 * it to addAzsFromDialog in the fragment's lifecycle scope.
 */
package ru.cyravik.app

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Build add-AZS dialog with optional logo picked from the gallery ──────────
internal suspend fun MapFragmentSimple.showAddAzsDialogContent(ctx: android.content.Context, lat: Double, lng: Double) {
    // If the network load fails, the list is empty, and the dialog still opens with only the
    // placeholder choice.
    val networksResult = withContext(Dispatchers.IO) { loadNetworks(ctx) }
    val networks = if (networksResult is HttpApi.ApiResult.Ok) networksResult.value else emptyList()
    // networkNames and networkSlugs are parallel lists, and index 0 is the placeholder with a null
    // slug, so picker position i maps to slug i. For example, the first loaded network sits at
    // index 1.
    val networkNames = mutableListOf("Другая / Неизвестная")
    val networkSlugs = mutableListOf<String?>(null)
    // Blank slugs are stored as null, the same as the placeholder.
    for (n in networks) { networkNames.add(n.optString("name")); val slug = n.optString("slug"); networkSlugs.add(if (slug.isBlank()) null else slug) }
    // This variable is changed by the picker's item callback and read later in the positive
    // button, so both closures share it.
    var selectedNetwork = 0

    val container = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(64, 32, 64, 16)
    }

    // Coordinates preview
    container.addView(TextView(ctx).apply {
        // The coordinates are formatted with the default locale, so the decimal separator follows
        // device settings.
        text = "📍 %.4f, %.4f".format(lat, lng)
        setTextColor(0xFF94A3B8.toInt()); textSize = 12f
        setPadding(0, 0, 0, 16)
    })

    // Name
    container.addView(TextView(ctx).apply {
        text = "Название АЗС:"
        setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 0, 0, 6)
    })
    val nameEt = EditText(ctx).apply {
        hint = "Например: Лукойл №123"
        textSize = 16f; setTextColor(Color.WHITE); setHintTextColor(0xFF64748B.toInt())
        setBackgroundColor(0xFF0F2744.toInt()); setPadding(24, 16, 24, 16)
    }
    container.addView(nameEt)

    // Network spinner
    container.addView(TextView(ctx).apply {
        text = "Топливная сеть:"
        setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 16, 0, 6)
    })
    // A clickable TextView stands in for a spinner. Each click opens a nested list dialog, and the
    // chosen index updates both selectedNetwork and the shown text.
    val networkSpinner = TextView(ctx).apply {
        text = networkNames[0]
        setTextColor(Color.WHITE); textSize = 16f
        setBackgroundColor(0xFF0F2744.toInt()); setPadding(24, 16, 24, 16)
        isClickable = true; isFocusable = true
        setOnClickListener {
            android.app.AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
                .setTitle("Выберите сеть")
                .setItems(networkNames.toTypedArray()) { _, which ->
                    selectedNetwork = which
                    text = networkNames[which]
                }
                .show()
        }
    }
    container.addView(networkSpinner)

    // Fuel types
    container.addView(TextView(ctx).apply {
        text = "Какое топливо продаёт:"
        setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 16, 0, 6)
    })
    // The two arrays are parallel: checkbox i submits fuelKeys[i]. Every box starts checked.
    val fuelNames = arrayOf("АИ-92", "АИ-95", "АИ-100", "ДТ (дизель)", "Газ")
    val fuelKeys  = arrayOf("92", "95", "100", "diesel", "gas")
    val fuelChecks = mutableListOf<CheckBox>()
    for (i in fuelNames.indices) {
        val cb = CheckBox(ctx).apply {
            text = fuelNames[i]; isChecked = true
            setTextColor(Color.WHITE); textSize = 15f
            setPadding(8, 8, 8, 8); buttonTintList = android.content.res.ColorStateList.valueOf(0xFF22C55E.toInt())
        }
        container.addView(cb); fuelChecks.add(cb)
    }

    // Address
    container.addView(TextView(ctx).apply {
        text = "Адрес (опционально):"; setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 16, 0, 6)
    })
    val addressEt = EditText(ctx).apply {
        hint = "ул. Ленина, 1"; textSize = 16f
        setTextColor(Color.WHITE); setHintTextColor(0xFF64748B.toInt())
        setBackgroundColor(0xFF0F2744.toInt()); setPadding(24, 16, 24, 16)
    }
    container.addView(addressEt)

    // Logo picker
    container.addView(TextView(ctx).apply {
        text = "Логотип АЗС (опционально):"
        setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 16, 0, 6)
    })

    val logoPreview = ImageView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(160, 160)
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
        setBackgroundColor(0xFF0F2744.toInt())
    }
    container.addView(logoPreview)

    // Store reference so the logo picker launcher can update it
    pendingLogoPreview = logoPreview
    // The URI is cleared so a logo picked in an earlier dialog is not sent with this one.
    pendingLogoUri = null

    container.addView(TextView(ctx).apply {
        text = "📷 Выбрать из галереи"
        setTextColor(0xFF22C55E.toInt()); textSize = 14f; setPadding(0, 8, 0, 8)
        isClickable = true; isFocusable = true
        // The launcher is limited to image MIME types. Its result reaches the form through
        // pendingLogoPreview and pendingLogoUri.
        setOnClickListener { pickLogoLauncher.launch("image/*") }
    })

    android.app.AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
        .setTitle("⛽ Добавить АЗС")
        .setView(container)
        .setPositiveButton("Добавить (+15 баллов)") { _, _ ->
            val name = nameEt.text.toString().trim()
            // The return only leaves the click handler. AlertDialog still dismisses on a positive
            // click, so invalid input closes the dialog after the toast and nothing is submitted.
            if (name.isBlank()) { Toast.makeText(ctx, "Введите название АЗС", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
            // Checking only the 92 and diesel boxes yields ["92", "diesel"].
            val selectedFuels = fuelChecks.indices.filter { fuelChecks[it].isChecked }.map { fuelKeys[it] }
            if (selectedFuels.isEmpty()) { Toast.makeText(ctx, "Выберите хотя бы один вид топлива", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
            // getOrNull guards the index. The placeholder at 0 gives a null slug.
            val networkSlug = networkSlugs.getOrNull(selectedNetwork)
            // Optional address; null if blank
            val addressStr = addressEt.text.toString().trim().let { if (it.isBlank()) null else it }
            // Submission runs in the fragment's lifecycleScope, so it is cancelled if that
            // lifecycle is destroyed.
            lifecycleScope.launch {
                addAzsFromDialog(this@showAddAzsDialogContent, ctx, name, lat, lng, networkSlug, selectedFuels, addressStr)
            }
        }
        .setNegativeButton("Отмена", null)
        .show()
}
