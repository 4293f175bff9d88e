/*
 * Shows the user's profile (name, avatar, role badge, points and notification region) and lets the
 * user change the avatar, change the region or log out. onViewCreated binds the views and calls
 * loadProfile, which fetches the user and fills the screen through applyUser, or through
 * applyGuest on failure. A picked photo goes to uploadAvatar, which shrinks and compresses it off
 * the main thread, uploads it, then reloads the profile. A region chosen in the searchable dialog
 * is saved and also triggers a reload. Network work runs in lifecycleScope coroutines that can
 * outlive the view, so every view field is nullable, written with safe calls, and cleared in
 * onDestroyView.
 */
package ru.cyravik.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileFragment : Fragment() {

    companion object {
        private const val TAG = "ProfileFragment"
    }

    /**
     * View references are filled in onViewCreated and set back to null in onDestroyView, so any
     * coroutine that finishes after the view is gone writes to nothing.
     */
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var usernameView: TextView? = null
    private var badgeView: TextView? = null
    private var pointsView: TextView? = null
    private var roleNameView: TextView? = null
    private var roleEmojiView: TextView? = null
    private var logoutBtn: Button? = null
    private var loading: ProgressBar? = null
    private var uploadProgress: ProgressBar? = null
    private var notifyRegionView: TextView? = null
    private var notifyRegionHint: View? = null
    private var notifyRegionRow: View? = null
    /**
     * Name last shown in the notification-region row. It is set after a successful save or a
     * resolved lookup, and null when the user has no region.
     */
    private var currentRegionName: String? = null
    /** Cache: regionId → name */
    private val regionCache = mutableMapOf<Int, String>()

    /**
     * A cache hit calls onResolved at once, before this returns. A miss fetches the whole region
     * list and calls back later. An id absent from the list becomes "Регион #77" for id 77, and
     * that label is cached too. An API error gives the same label but does not cache it, so the
     * next call tries the network again.
     */
    private fun resolveRegionName(regionId: Int, onResolved: (String) -> Unit) {
        // Check cache first
        regionCache[regionId]?.let { onResolved(it); return }
        // Fetch all regions and cache the matching name
        lifecycleScope.launch {
            val result = HttpApi.listRegions(requireContext())
            if (result is HttpApi.ApiResult.Ok) {
                val match = result.value.find { it.id == regionId }
                val name = match?.name ?: "Регион #$regionId"
                regionCache[regionId] = name
                onResolved(name)
            } else if (result is HttpApi.ApiResult.Err) {
                onResolved("Регион #$regionId")
            }
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. The uri is null when the user leaves the picker without
     * choosing.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploadAvatar(uri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        avatarView    = view.findViewById(R.id.avatar)
        nameView      = view.findViewById(R.id.name)
        usernameView  = view.findViewById(R.id.username)
        badgeView     = view.findViewById(R.id.badge)
        pointsView    = view.findViewById(R.id.points_value)
        roleNameView  = view.findViewById(R.id.role_name)
        roleEmojiView = view.findViewById(R.id.role_emoji)
        logoutBtn     = view.findViewById(R.id.btn_logout)
        loading       = view.findViewById(R.id.loading)
        uploadProgress = view.findViewById(R.id.upload_progress)
        notifyRegionView = view.findViewById(R.id.notify_region_value)
        notifyRegionHint = view.findViewById(R.id.notify_region_hint)
        notifyRegionRow = view.findViewById(R.id.notify_region_row)

        notifyRegionRow?.setOnClickListener {
            showRegionPicker()
        }

        avatarView?.setOnClickListener {
            // The MIME filter limits the system picker to images.
            pickPhoto.launch("image/*")
        }

        logoutBtn?.setOnClickListener {
            (requireActivity() as MainMapActivity).logout()
        }

        view.findViewById<View>(R.id.btn_activity_stats)?.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityStatsActivity::class.java))
        }

        // Runs after all listeners are attached, so the screen can be used while the profile
        // request is still in flight.
        loadProfile()
    }

    /**
     * Fetches the list fresh on every tap rather than using regionCache. The context is taken
     * before the launch and reused in the callbacks.
     */
    private fun showRegionPicker() {
        val ctx = requireContext()
        lifecycleScope.launch {
            val result = HttpApi.listRegions(ctx)
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    showRegionPickerDialog(result.value, ctx)
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showRegionPickerDialog(regions: List<HttpApi.Region>, ctx: android.content.Context) {
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding and the 800 list height below are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
        }

        // Search field
        val searchView = EditText(ctx).apply {
            hint = "🔍 Поиск региона..."
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF64748B.toInt())
            setBackgroundColor(0xFF0F2744.toInt())
            setPadding(20, 14, 20, 14)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        container.addView(searchView)

        // List
        val listView = ListView(ctx).apply {
            setBackgroundColor(0xFF1E293B.toInt())
            divider = null
        }
        container.addView(listView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 800
        ))

        // Every label has the pin prefix. The click handler rebuilds this exact string to find the
        // region, so the two formats must stay identical.
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1,
            regions.map { "📍 ${it.name}" })
        listView.adapter = adapter

        // Dialog
        val dlg = android.app.AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle("🌍 Регион уведомлений")
            .setView(container)
            .setNegativeButton("Отмена", null)
            .create()

        // Search filter
        searchView.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val query = s?.toString()?.lowercase()?.trim() ?: ""
                // ArrayAdapter's built-in filter runs asynchronously and keeps labels whose text,
                // or any space-separated word, starts with the query. The leading "📍 " means a
                // match usually comes from the region-name word, e.g. "моск" keeps "📍 Москва".
                adapter.filter.filter(query)
            }
        })

        // pos indexes the filtered list, not regions, so the label is read back from the adapter
        // and matched by text. If two regions share a name, the first in the list wins.
        listView.setOnItemClickListener { _, _, pos, _ ->
            // Map the filtered adapter position back to the region via its displayed label
            val label = adapter.getItem(pos)
            val region = regions.firstOrNull { "📍 ${it.name}" == label }
            if (region != null) {
                dlg.dismiss()
                saveRegion(region.id, region.name)
            }
        }

        dlg.show()
    }

    private fun saveRegion(regionId: Int, name: String) {
        val ctx = requireContext()
        // Analytics event
        AppAnalytics.chooseRegion(regionId, name)
        lifecycleScope.launch {
            val result = HttpApi.updateNotifyRegion(regionId, ctx)
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    // The row is updated locally first. The reload below then runs applyUser,
                    // which shows the region again from the server's copy.
                    currentRegionName = name
                    notifyRegionView?.text = name
                    notifyRegionHint?.visibility = View.GONE
                    Toast.makeText(ctx, "✅ Регион сохранён: $name", Toast.LENGTH_SHORT).show()
                    // Reload profile to reflect changes
                    loadProfile()
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The spinner is shown before the request and hidden after either branch. If several loads
     * overlap, the first to finish hides it.
     */
    private fun loadProfile() {
        loading?.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = HttpApi.getMe(requireContext())
            when (result) {
                is HttpApi.ApiResult.Ok -> applyUser(result.value)
                is HttpApi.ApiResult.Err -> {
                    Log.w(TAG, "Failed to load profile: ${result.message}")
                    // Any API error, including an unauthenticated one, shows the guest profile.
                    applyGuest()
                }
            }
            loading?.visibility = View.GONE
        }
    }

    private fun uploadAvatar(uri: Uri) {
        uploadProgress?.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val ctx = requireContext()
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream becomes an exception that the generic catch below turns into a
                    // toast.
                    val stream = ctx.contentResolver.openInputStream(uri)
                        ?: throw Exception("Не удалось открыть файл")
                    val originalBitmap = BitmapFactory.decodeStream(stream)
                    stream.close()

                    // Compress: max 800px, JPEG quality 80
                    val maxSize = 800
                    // Scales the longer side down to 800 and keeps the aspect ratio. For example,
                    // 4000x3000 gives scale 0.2 and 800x600, while 600x400 keeps scale 1 and is
                    // not copied.
                    val scale = if (originalBitmap.width > maxSize || originalBitmap.height > maxSize) {
                        maxSize.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)
                    } else 1f

                    val scaled = if (scale < 1f) {
                        Bitmap.createScaledBitmap(
                            originalBitmap,
                            (originalBitmap.width * scale).toInt(),
                            (originalBitmap.height * scale).toInt(),
                            true
                        )
                    } else originalBitmap

                    // Qualities tried are 80, 60, 40, 20. The loop stops once quality is 20 or
                    // less, so there are at most four encodes, and the result can still be over
                    // 200 KB.
                    var quality = 80
                    var output = java.io.ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)

                    // Reduce quality until under 200KB
                    while (output.size() > 200 * 1024 && quality > 30) {
                        quality -= 20
                        output = java.io.ByteArrayOutputStream()
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    }

                    Log.d(TAG, "Фото: ${originalBitmap.width}x${originalBitmap.height} → ${scaled.width}x${scaled.height}, quality=$quality, ${output.size() / 1024}KB")
                    output.toByteArray()
                }

                // The millisecond timestamp gives each upload a distinct name.
                val filename = "avatar_${System.currentTimeMillis()}.jpg"
                val result = HttpApi.uploadAvatar(bytes, filename, ctx)
                when (result) {
                    is HttpApi.ApiResult.Ok -> {
                        // A missing key gives an empty string. Then neither the reload nor the
                        // toast happens, and only the spinner is hidden.
                        val photoUrl = result.value.optString("photo_url", "")
                        Log.d(TAG, "Upload OK, photo_url=$photoUrl")
                        if (photoUrl.isNotBlank()) {
                            loadProfile() // Reload profile to show new avatar
                            Toast.makeText(ctx, "✅ Аватарка обновлена!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    is HttpApi.ApiResult.Err -> {
                        Log.e(TAG, "Upload failed: ${result.message}")
                        Toast.makeText(ctx, "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: CancellationException) {
                // The fragment is gone; there is no one to tell.
                throw e
            } catch (e: Exception) {
                // Catches failures from opening, decoding, scaling and uploading the image.
                Log.e(TAG, "Upload error", e)
                Toast.makeText(requireContext(), "❌ ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Reached after success, after an API error, or after a caught exception.
            uploadProgress?.visibility = View.GONE
        }
    }

    private fun applyUser(u: HttpApi.User) {
        // Name
        nameView?.text = u.name.ifBlank { "Водитель" }

        // Avatar
        val photoUrl = u.photoUrl
        if (!photoUrl.isNullOrBlank()) {
            // Any value starting with "http" covers both http and https and is used as is. A
            // relative path is prefixed with the media host.
            val fullUrl = if (photoUrl.startsWith("http")) photoUrl
                else "https://media.example$photoUrl"
            Log.d(TAG, "Loading avatar: $fullUrl")
            // No view (left while the profile loaded) means nothing to show it in.
            avatarView?.let {
                // Glide.with(this) ties the request to the fragment's lifecycle. The error
                // drawable replaces the image if loading fails.
                Glide.with(this)
                    .load(fullUrl)
                    .transform(CircleCrop())
                    .error(R.drawable.ic_nav_profile)
                    .into(it)
            }
        } else {
            Log.d(TAG, "No photoUrl, showing default")
            avatarView?.setImageResource(R.drawable.ic_nav_profile)
        }

        // Badge / role
        usernameView?.text = if (u.telegramUsername != null) "@${u.telegramUsername}" else "Гость · без регистрации"
        // Blank role fields fall back to the default driver icon and label. The same pair fills
        // both the badge and the role row.
        val roleIcon = u.roleIcon.ifBlank { "🚗" }
        val roleLabel = u.roleLabel.ifBlank { "Автолюбитель" }
        badgeView?.text = "$roleIcon $roleLabel"

        // Points & role
        roleEmojiView?.text = roleIcon
        roleNameView?.text = roleLabel
        pointsView?.text = u.points.toString()

        // Notify region — resolve ID to name
        u.notifyRegionId?.let { regionId ->
            resolveRegionName(regionId) { name ->
                currentRegionName = name
                // May run after applyUser has returned, or after the view is destroyed, so it uses
                // safe calls as well.
                notifyRegionView?.text = name
                notifyRegionHint?.visibility = View.GONE
            }
        } ?: run {
            currentRegionName = null
            notifyRegionView?.text = "Не выбран (уведомления выключены)"
            // The hint is shown only to registered users with no region set.
            notifyRegionHint?.visibility = if (u.telegramUsername == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Resets the text fields only; the avatar and currentRegionName keep whatever they held
     * before.
     */
    private fun applyGuest() {
        nameView?.text      = "Автопоиск"
        usernameView?.text = "Гость · без регистрации"
        badgeView?.text    = "👤 Гость"
        roleEmojiView?.text = "👤"
        roleNameView?.text  = "Гость"
        pointsView?.text    = "0"
        notifyRegionView?.text = "Не выбран"
        notifyRegionHint?.visibility = View.GONE
    }

    /**
     * The fragment instance outlives its view. Dropping these references avoids keeping destroyed
     * views alive and makes pending coroutines skip their updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        avatarView = null
        nameView = null
        usernameView = null
        badgeView = null
        pointsView = null
        roleNameView = null
        roleEmojiView = null
        logoutBtn = null
        loading = null
        uploadProgress = null
        notifyRegionView = null
        notifyRegionHint = null
        notifyRegionRow = null
    }
}
