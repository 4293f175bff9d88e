package ru.cyravik.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import java.io.File

/**
 * Главная активити приложения: нижняя навигация по вкладкам, кэш АЗС,
 * обработка deep-link и периодический heartbeat на бэкенд.
 */
class MainMapActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_FOCUS_AZS = "extra_focus_azs"
        const val EXTRA_LAT = "extra_lat"
        const val EXTRA_LNG = "extra_lng"
        const val EXTRA_AZS_ID = "extra_azs_id"
        const val EXTRA_DEEPLINK_FOCUS = "extra_deeplink_focus"
        private const val HEARTBEAT_INTERVAL_MS = 60_000L

        private const val DEFAULT_LAT = 51.6605
        private const val DEFAULT_LNG = 39.2005
        private const val DEFAULT_RADIUS_KM = 280
        private const val DEFAULT_LIMIT = 2000

        private const val STATE_NAV_ID = "state.nav_id"
        private const val TAG = "MainMapActivity"

        // Deep-link host/scheme. Формат: cyravik://map?lat=..&lng=..&name=..
        const val DEEPLINK_SCHEME = "cyravik"
        const val DEEPLINK_HOST = "map"
    }

    /**
     * Bound to the main looper, so heartbeatRunnable runs on the UI thread and can safely launch
     * into lifecycleScope.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private lateinit var heartbeatRunnable: Runnable

    private lateinit var navMap: LinearLayout
    private lateinit var navFeed: LinearLayout
    private lateinit var navFav: LinearLayout
    private lateinit var navCommunity: LinearLayout
    private lateinit var navProfile: LinearLayout

    /**
     * Lazy because the five nav views are lateinit and only assigned in onCreate; building the
     * list earlier would throw.
     */
    private val navAll by lazy { listOf(navMap, navFeed, navFav, navCommunity, navProfile) }

    /**
     * Used as three things at once: the view id of the selected nav item, the key into
     * fragmentCache, and the fragment tag used by showFragment.
     */
    private var currentNavId: Int = R.id.nav_map
    private var activeFragment: Fragment? = null

    // Кэш АЗС
    private val azsCache = mutableListOf<Azs>()

    /** Копия текущего кеша — для фрагментов. */
    val azsSnapshot: List<Azs> get() = azsCache.toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Аналитика — инициализируем ДО super.onCreate
        AppAnalytics.init(this, "YOUR_ANALYTICS_APP_KEY")

        super.onCreate(savedInstanceState)

        // osmdroid UA + кэш тайлов (наружная папка, иначе внутренняя)
        val conf = Configuration.getInstance()
        conf.userAgentValue = packageName

        // getExternalFilesDir returns null when external storage is unavailable, so the tile cache
        // then lives under internal filesDir.
        val baseDir = getExternalFilesDir(null) ?: filesDir
        baseDir.mkdirs()
        conf.osmdroidBasePath = baseDir
        conf.osmdroidTileCache = File(conf.osmdroidBasePath, "osmdroid").apply { mkdirs() }

        setContentView(R.layout.activity_main_map)
        enableImmersiveMode()

        navMap = findViewById(R.id.nav_map)
        navFeed = findViewById(R.id.nav_feed)
        navFav = findViewById(R.id.nav_fav)
        navCommunity = findViewById(R.id.nav_community)
        navProfile = findViewById(R.id.nav_profile)

        // The fragment refresh is posted through runOnUiThread, so it runs on the main thread
        // whichever thread fires the listener.
        FavoritesStore.setOnChange { runOnUiThread { refreshFavBadge() } }

        // Тянем актуальные избранные с бэка при старте.
        FavoritesStore.syncFromBackend(this) { count ->
            android.util.Log.d(TAG, "Favorites synced from backend: $count items")
        }

        if (savedInstanceState != null) {
            currentNavId = savedInstanceState.getInt(STATE_NAV_ID, R.id.nav_map)
            // Restored fragments carry the tag set in showFragment, for example "2131230900" for a
            // nav id, so parsing the tag back to Int re-keys them; fragments with non-numeric tags
            // are skipped.
            supportFragmentManager.fragments.forEach { fragment ->
                fragment.tag?.toIntOrNull()?.let { navId ->
                    fragmentCache[navId] = fragment
                }
            }
        }

        val initialFragment = getOrCreateFragment(currentNavId)
        showFragment(initialFragment)
        // Works because the saved nav id is also the id of the matching LinearLayout in the
        // layout.
        setActiveNav(findViewById(currentNavId))

        handleFeedAzsIntent(intent)
        handleDeepLinkIntent(intent)  // на момент onCreate — ACTION_VIEW cyravik://map?...

        navMap.setOnClickListener { switchTab(R.id.nav_map, navMap) }
        navFeed.setOnClickListener { switchTab(R.id.nav_feed, navFeed) }
        navFav.setOnClickListener { switchTab(R.id.nav_fav, navFav) }
        navCommunity.setOnClickListener { switchTab(R.id.nav_community, navCommunity) }
        navProfile.setOnClickListener { switchTab(R.id.nav_profile, navProfile) }

        loadAzsCache()

        // Heartbeat — раз в минуту, пока активити жива; ошибки сети игнорируются.
        heartbeatRunnable = object : Runnable {
            override fun run() {
                lifecycleScope.launch {
                    try {
                        HttpApiExt.heartbeat(this@MainMapActivity)
                    } catch (e: Exception) {
                    }
                }
                // The runnable reposts itself after launching the request, so pings continue at 60
                // s, 120 s, and so on, whether or not a request finishes.
                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
            }
        }
        // Первый пинг — сразу при старте.
        lifecycleScope.launch {
            try {
                HttpApiExt.heartbeat(this@MainMapActivity)
            } catch (e: Exception) {
            }
        }
        // The first delayed run is scheduled only after the immediate ping above, which gives one
        // ping at start and then one per interval.
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
    }

    override fun onDestroy() {
        // Removes the pending self-reposting runnable; without this the handler would keep the
        // activity alive and keep pinging after destroy.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later calls to getIntent see the newest one rather than
        // the launch intent.
        setIntent(intent)
        android.util.Log.d(TAG, "onNewIntent: action=${intent.action} data=${intent.data} extras=${intent.extras}")
        handleFeedAzsIntent(intent)
        handleDeepLinkIntent(intent)
    }

    private fun handleFeedAzsIntent(intent: Intent) {
        // Only intents with EXTRA_FOCUS_AZS=true are handled; missing coordinates fall back to the
        // defaults and a missing id becomes -1.
        if (!intent.getBooleanExtra(EXTRA_FOCUS_AZS, false)) return
        val lat = intent.getDoubleExtra(EXTRA_LAT, DEFAULT_LAT)
        val lng = intent.getDoubleExtra(EXTRA_LNG, DEFAULT_LNG)
        val azsId = intent.getLongExtra(EXTRA_AZS_ID, -1L)

        android.util.Log.d(TAG, "handleFeedAzsIntent: lat=$lat lng=$lng azsId=$azsId")

        if (currentNavId != R.id.nav_map) {
            switchTab(R.id.nav_map, navMap)
        }

        (fragmentCache[R.id.nav_map] as? MapFragmentSimple)?.apply {
            switchToAzsMode()
            applyPendingCenter(lat, lng, azsId)
        }
    }

    /**
     * Обрабатывает deep-link вида
     * `cyravik://map?lat=51.6&lng=39.2&name=...`.
     * Центрирует карту на указанных координатах.
     */
    private fun handleDeepLinkIntent(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        if (data.scheme != DEEPLINK_SCHEME || data.host != DEEPLINK_HOST) return

        val latStr = data.getQueryParameter("lat")
        val lngStr = data.getQueryParameter("lng")
        val name = data.getQueryParameter("name")

        if (latStr == null || lngStr == null) {
            android.util.Log.w(TAG, "handleDeepLink: missing lat/lng in $data")
            return
        }
        val lat = latStr.toDoubleOrNull() ?: return
        val lng = lngStr.toDoubleOrNull() ?: return

        android.util.Log.i(TAG, "handleDeepLink: lat=$lat lng=$lng name=$name")

        // Переключаемся на вкладку "Карта", если ещё не там
        if (currentNavId != R.id.nav_map) {
            switchTab(R.id.nav_map, navMap)
        }

        // Центрируем карту на координатах без требования azsId
        (fragmentCache[R.id.nav_map] as? MapFragmentSimple)?.applyPendingCenter(lat, lng, -1)
    }

    /**
     * Initialised at construction, before onCreate, so the restore loop in onCreate can fill it
     * even though it is declared further down.
     */
    private val fragmentCache = mutableMapOf<Int, Fragment>()

    private fun switchTab(navId: Int, activeView: LinearLayout) {
        // Tapping the active tab is a no-op, which also makes the guard checks in the intent
        // handlers redundant but harmless.
        if (currentNavId == navId) return
        // Сбрасываем back stack
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Must be set before showFragment, because the new fragment's tag is taken from
        // currentNavId.
        currentNavId = navId
        val target = getOrCreateFragment(navId)
        showFragment(target)
        setActiveNav(activeView)
    }

    private fun getOrCreateFragment(navId: Int): Fragment {
        fragmentCache[navId]?.let { return it }
        // An unknown id still gets a MapFragmentSimple, cached under that unknown id rather than
        // under nav_map.
        val fragment = when (navId) {
            R.id.nav_map -> MapFragmentSimple()
            R.id.nav_feed -> FeedFragment()
            R.id.nav_fav -> FavoritesFragment()
            R.id.nav_community -> CommunityFragment()
            R.id.nav_profile -> ProfileFragment()
            else -> MapFragmentSimple()
        }
        fragmentCache[navId] = fragment
        return fragment
    }

    private fun showFragment(target: Fragment) {
        supportFragmentManager.beginTransaction()
            .apply {
                // The previous tab is hidden, not removed, so its view and state survive until the
                // user returns.
                activeFragment?.let { hide(it) }
                if (!target.isAdded) {
                    add(R.id.fragment_container, target, currentNavId.toString())
                } else {
                    show(target)
                }
            }
            .commitNowAllowingStateLoss()  // Sync — транзакция выполняется сразу
        // Safe to assign right after commit because commitNowAllowingStateLoss runs the
        // transaction synchronously, even after state has been saved.
        activeFragment = target
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_NAV_ID, currentNavId)
    }

    fun showMapFocused(lat: Double, lng: Double, azsId: Long) {
        val fragment = getOrCreateFragment(R.id.nav_map) as? MapFragmentSimple ?: return
        // Focus is set before switching; if the map tab is already active, switchTab returns
        // immediately and only the focus call takes effect.
        fragment.focusOnAzs(lat, lng, azsId)
        switchTab(R.id.nav_map, navMap)
    }

    private fun setActiveNav(active: LinearLayout) {
        navAll.forEach { nav ->
            val isActive = nav == active
            nav.isActivated = isActive
            nav.alpha = 1f

            // Assumes child 0 is the icon and child 1 the label; any other child type yields null
            // and is skipped.
            val icon = (nav.getChildAt(0) as? ImageView)
            val label = (nav.getChildAt(1) as? TextView)

            // For example, with the feed tab active, the feed icon and label get navIconActive at
            // alpha 1, and the other four get navIconInactive with labels at alpha 0.75.
            val (colorRes, fade) = if (isActive) {
                R.color.navIconActive to 1f
            } else {
                R.color.navIconInactive to 0.75f
            }
            val color = ContextCompat.getColor(this, colorRes)

            icon?.setColorFilter(color)
            label?.setTextColor(color)
            label?.alpha = fade
        }
    }

    private fun loadAzsCache() {
        lifecycleScope.launch {
            // Fetches once per onCreate, using the fixed default centre, radius 280 and limit
            // 2000.
            when (val res = HttpApi.getAzs(DEFAULT_LAT, DEFAULT_LNG, DEFAULT_RADIUS_KM, DEFAULT_LIMIT, this@MainMapActivity)) {
                is HttpApi.ApiResult.Ok -> {
                    // Clear and add happen together only on success, so the cache always holds one
                    // full result.
                    azsCache.clear()
                    azsCache.addAll(res.value)
                    android.util.Log.d(TAG, "azsCache: ${azsCache.size}")
                }
                is HttpApi.ApiResult.Err -> {
                    // On error the previous cache contents, possibly empty, are kept.
                    android.util.Log.w(TAG, "azsCache fail: ${res.message}")
                }
            }
        }
    }

    /**
     * Does nothing until the favorites tab has been created, since it only looks in fragmentCache.
     */
    fun refreshFavBadge() {
        (fragmentCache[R.id.nav_fav] as? FavoritesFragment)?.refreshFavorites()
    }

    fun logout() {
        TokenStore.clear(this)
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this activity, so Back from the login screen does not return to the
        // map.
        finish()
    }

    private fun enableImmersiveMode() {
        // Deprecated systemUiVisibility flags: content is drawn behind the status and navigation
        // bars, and both bars are hidden.
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus, so the bars are hidden again after dialogs
        // or other windows take focus.
        if (hasFocus) enableImmersiveMode()
    }
}
