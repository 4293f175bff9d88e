/*
 * Runs the map tab: an osmdroid map drawn from tiles unpacked once from an app asset, with
 * fuel-station or camera markers loaded around the map centre or for a chosen region.
 * onViewCreated sets up the map and its buttons, then, in one coroutine, installs the offline
 * tiles and either opens a station queued through applyPendingCenter or loads stations around
 * lastCenter. cameraMode, region and lastCenter are shared by every loader. Each load reads them
 * when it starts and checks cameraMode again after its network call, so a result for a layer that
 * is no longer shown is dropped.
 */
package ru.cyravik.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Вкладка «Карта»: офлайн-тайлы, АЗС вокруг центра (или региона) маркерами по статусу и списком
 * «рядом», слой камер, поиск, регион; карточка АЗС с отчётами, голосами, маршрутом и избранным;
 * долгое нажатие на карту добавляет АЗС или камеру, на маркер АЗС — жалобу.
 */
class MapFragmentSimple : Fragment() {
    /**
     * onLogoPicked fills the uri and the name when the picker returns. If a preview view is set,
     * it shows the picked image.
     */
    var pendingLogoUri: Uri? = null
    var pendingLogoPreview: ImageView? = null
    var pendingLogoName: String? = null
    /** Логотип для диалога «Добавить АЗС»: файл, его имя и превью. */
    val pickLogoLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> onLogoPicked(uri) }
    /**
     * Created by the first centerOnMyLocation and moved on later calls. When it exists, its
     * position is the origin for the nearby list and for the sheet's distance.
     */
    var myLocationMarker: Marker? = null
    /**
     * Cleared in onDestroyView, so status writes that arrive after the view is gone do nothing.
     */
    var statusText: TextView? = null

    /**
     * Registered when the fragment is constructed, as the result API requires. A granted
     * permission centres the map on the last known location; a refusal only shows a status.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) centerOnMyLocation() else showStatus("📍 Нет доступа к местоположению")
    }

    /**
     * Non-null only between onViewCreated and onDestroyView. Loaders and dialogs check it, so
     * callbacks that arrive late skip their map work.
     */
    private var map: MapView? = null
    /**
     * Tapping a row in the nearby list opens the same sheet as tapping that station's marker.
     */
    private var nearbyAdapter: NearbyAdapter? = null
    /** АЗС списка «рядом», последняя загрузка. */
    private var nearby: List<Azs> = emptyList()
    private var nearbyCount: TextView? = null
    private var chipAzs: TextView? = null
    private var chipCameras: TextView? = null
    /**
     * Shows the chosen region's name. centerAndOpen resets it to the plain label.
     */
    private var regionButton: TextView? = null
    /**
     * Only one station sheet is open at a time. A new sheet and onDestroyView both dismiss this
     * one.
     */
    private var sheet: BottomSheetDialog? = null

    /** Слой камер вместо АЗС. */
    private var cameraMode = false
    /** Выбранный регион: АЗС и камеры грузятся по нему, а не вокруг центра. */
    private var region: HttpApi.Region? = null
    /** Центр, заданный последним (MapView применяет его только после раскладки). */
    private var lastCenter = GeoPoint(DEFAULT_LAT, DEFAULT_LNG)
    /** Центр и АЗС из focusOnAzs/applyPendingCenter, пришедшие до появления карты. */
    private var pending: Triple<Double, Double, Long>? = null

    /** Выбор в форме отчёта (плашки статуса) и её разделы. */
    internal var reportChoice: String? = null
    /**
     * The fuel and queue sections of the open report form. showReportSections shows or hides them.
     */
    private var reportFuel: View? = null
    private var reportQueue: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map_simple, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        val mv = view.findViewById<MapView>(R.id.map_view)
        map = mv
        statusText = view.findViewById(R.id.status_text)
        // Offline tiles live in an "offline" folder under osmdroid's tile cache.
        // OfflineFirstTileProvider reads that folder before any other source.
        val tilesDir = File(Configuration.getInstance().osmdroidTileCache, "offline")
        mv.setTileProvider(OfflineFirstTileProvider(ctx, tilesDir))
        mv.setMultiTouchControls(true)
        // The built-in zoom buttons are hidden. The layout's own btn_zoom_in and btn_zoom_out
        // drive the controller instead.
        mv.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        mv.controller.setZoom(DEFAULT_ZOOM)
        // A centre queued before the map existed is taken once and then cleared. A later rebuild
        // of the view therefore starts from lastCenter.
        val start = pending
        pending = null
        moveTo(start?.let { GeoPoint(it.first, it.second) } ?: lastCenter)
        // Первым слоем, чтобы маркеры получали касания раньше карты.
        mv.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
            // Returning false lets single taps pass on to markers and to the map. Long presses are
            // consumed here.
            override fun singleTapConfirmedHelper(p: GeoPoint?) = false
            override fun longPressHelper(p: GeoPoint): Boolean { showAddHereDialog(p); return true }
        }))

        view.findViewById<View>(R.id.btn_zoom_in).setOnClickListener { mv.controller.zoomIn() }
        view.findViewById<View>(R.id.btn_zoom_out).setOnClickListener { mv.controller.zoomOut() }
        view.findViewById<View>(R.id.btn_my_location).setOnClickListener {
            // If the permission is already granted, the map centres at once. Otherwise askLocation
            // asks for it, and its callback does the centring.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) centerOnMyLocation()
            else askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        view.findViewById<View>(R.id.btn_search).setOnClickListener { showSearchDialog() }
        regionButton = view.findViewById<TextView>(R.id.region_button).apply { setOnClickListener { showRegionDialog() } }
        chipAzs = view.findViewById<TextView>(R.id.chip_azs).apply { setOnClickListener { switchToAzsMode() } }
        // The chip_dps chip switches the map to the camera layer.
        chipCameras = view.findViewById<TextView>(R.id.chip_dps).apply { setOnClickListener { showCameras() } }
        // The chips are painted from cameraMode, which lives on the fragment and survives a view
        // rebuild, so the active layer stays marked.
        updateChips()

        nearbyCount = view.findViewById(R.id.nearby_count)
        nearbyAdapter = NearbyAdapter { showBottomSheet(it) }
        view.findViewById<RecyclerView>(R.id.nearby_recycler).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = nearbyAdapter
        }

        // The first load waits until the tile install has finished. With a pending target,
        // centerAndOpen loads around that point and opens its sheet; otherwise stations load
        // around lastCenter.
        lifecycleScope.launch {
            copyOfflineTilesIfNeeded(tilesDir)
            if (start != null) centerAndOpen(start.first, start.second, start.third) else loadStations(lastCenter)
        }
    }

    override fun onResume() {
        super.onResume()
        // The MapView is told when the fragment resumes and pauses. On pause it is told before
        // super.
        map?.onResume()
    }

    override fun onPause() {
        map?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The open sheet is dismissed and the map detached before their references are cleared.
        // The cleared fields make later callbacks skip their view work.
        sheet?.dismiss()
        map?.onDetach()
        map = null
        statusText = null
        nearbyAdapter = null
        super.onDestroyView()
    }

    // ── Офлайн-карта ─────────────────────────────────────────────────────────

    /** Один раз распаковывает assets/offline_tiles.mbtiles в кэш тайлов; маркер-файл — признак установки. */
    private suspend fun copyOfflineTilesIfNeeded(dir: File) {
        // The marker file in the tile folder records a finished install. While it exists, every
        // later start skips the copy.
        val marker = File(dir, ".installed")
        if (marker.exists()) return
        statusText?.visibility = View.VISIBLE
        showInstallingOfflineMapStatus(statusText)
        try {
            dir.mkdirs()
            val app = requireContext().applicationContext
            // Unpacking runs on the IO dispatcher and switches back to Main by itself for its
            // progress text.
            withContext(Dispatchers.IO) { unpackOfflineTiles(dir, app, marker, statusText) }
            // The tile cache is cleared and the map redrawn, so tiles drawn before the install are
            // dropped and read again from the new files.
            map?.tileProvider?.clearTileCache()
            map?.invalidate()
        } catch (e: Exception) {
            // Any failure is logged and shown. No marker file exists then, so the install is tried
            // again the next time the view is created.
            Log.e(TAG, "Offline tiles failed", e)
            showStatus("❌ Офлайн карта не установлена")
        }
    }

    /**
     * Writes a view without switching dispatcher, so call it on the main thread.
     */
    private fun showInstallingOfflineMapStatus(status: TextView?) {
        status?.text = "📦 Установка офлайн карты..."
    }

    private suspend fun unpackOfflineTiles(cacheDir: File, ctx: Context, marker: File, status: TextView?) {
        // The asset is copied to a real file first, because SQLiteDatabase opens only a file path.
        val dbFile = File(cacheDir, "offline_tiles.mbtiles")
        ctx.assets.open("offline_tiles.mbtiles").use { input ->
            FileOutputStream(dbFile).use { output ->
                input.copyTo(output)
            }
        }
        
        // Opened read-only. The query walks every row of the mbtiles tiles table.
        val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val cursor = db.rawQuery("SELECT zoom_level, tile_column, tile_row, tile_data FROM tiles", null)
        
        var count = 0
        try { cursor.use { c ->
            while (c.moveToNext()) {
                val z = c.getInt(0)
                // Example of the row flip below: at z = 2 the rows run from 0 to 3, so stored row
                // 0 becomes y = 3 and stored row 3 becomes y = 0.
                val x = c.getInt(1)
                // mbtiles counts rows from the south; the tile files count them from the north.
                val y = (1 shl z) - 1 - c.getInt(2)
                val data = c.getBlob(3)
                
                // Parent folders must exist before writeBytes, which does not create them; tiles
                // land at z/x/y.png.
                val tileDir = File(cacheDir, "$z/$x")
                tileDir.mkdirs()
                val tileFile = File(cacheDir, "$z/$x/$y.png")
                // Each tile becomes its own file and overwrites any file left at that path by an
                // earlier run that failed.
                tileFile.writeBytes(data)
                
                count++
                if (count % 200 == 0) {
                    // Every 200 tiles the progress text is updated on Main. The figure after the
                    // slash is fixed in the text and is not read from the database.
                    withContext(Dispatchers.Main) {
                        status?.text = "📦 Тайлы: $count / 1723"
                    }
                }
            }
        } } finally {
            // The temporary database copy is closed and deleted whether or not the walk finished.
            db.close()
            dbFile.delete()
        }
        // The marker file is made only after every tile is written, so a failure leaves none.
        marker.createNewFile()
        
        // The final tile count is shown on the status line on Main.
        withContext(Dispatchers.Main) {
            status?.text = "✅ Офлайн карта: $count тайлов"
        }
    }

    // ── АЗС ──────────────────────────────────────────────────────────────────

    /**
     * Writes a view without switching dispatcher, so call it on the main thread.
     */
    private fun showLoadingStationsStatus(status: TextView?) {
        status?.text = "⏳ Загрузка АЗС..."
    }

    /** АЗС вокруг точки (или выбранного региона): маркеры вместо прежних и список «рядом» по расстоянию. */
    private suspend fun loadStations(at: GeoPoint): List<Azs> {
        // With no context nothing is loaded and an empty list is returned. Callers treat that the
        // same as finding no station.
        val ctx = context ?: return emptyList()
        statusText?.visibility = View.VISIBLE
        showLoadingStationsStatus(statusText)
        // A chosen region takes priority over the point: stations come by region id, otherwise
        // within RADIUS_KM (50) of at. Both requests are capped at LIMIT (500).
        val r = region
        val res = if (r != null) HttpApi.getAzsByRegion(r.id, LIMIT, ctx)
        else HttpApi.getAzs(at.latitude, at.longitude, RADIUS_KM, LIMIT, ctx)
        // A load that the other layer overtook while it ran is dropped.
        val mv = map?.takeIf { !cameraMode } ?: return emptyList()
        when (res) {
            is HttpApi.ApiResult.Ok -> {
                val list = res.value
                // Old markers are removed before the new ones are added, so repeated loads don't
                // pile markers on top of each other.
                mv.overlays.removeAll(MarkerExceptMyLocationFilter(this))
                addMarkers(mv, list)
                nearby = list
                // The nearby list is ordered from the user's marker when there is one, otherwise
                // from the point of the load.
                showNearby(myLocationMarker?.position ?: at)
                nearbyCount?.text = "АЗС рядом: ${list.size}"
                showStatus("✅ АЗС: ${list.size}")
                // The list is returned so that centerAndOpen and refreshAndShowAzs can find a
                // station by id and reopen its sheet.
                return list
            }
            is HttpApi.ApiResult.Err -> {
                showStatus("❌ АЗС не загружены: ${res.message}")
                return emptyList()
            }
        }
    }

    /** Маркер на каждую АЗС: цвет по статусу, касание — карточка, долгое нажатие — жалоба. */
    fun addMarkers(map: MapView, list: List<Azs>) {
        // This only adds markers. loadStations clears the old ones before calling it;
        // executeSearch does not.
        for (azs in list) {
            val m = AzsMarker(map, this)
            m.position = GeoPoint(azs.lat, azs.lng)
            m.title = azsTitle(azs)
            // The Azs stored here is what AzsMarker's long press reads to open the report dialog.
            m.relatedObject = azs
            m.icon = ContextCompat.getDrawable(map.context, markerIcon(azs.status))
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            m.setOnMarkerClickListener { _, _ -> showBottomSheet(azs); true }
            map.overlays.add(m)
        }
        // The map is redrawn once, after all the markers have been added.
        map.invalidate()
    }

    /** Перечитать АЗС (после добавления) — слой АЗС вместо камер. */
    fun refreshAzsList() {
        // The layer is switched first, so a camera load still in flight drops its result.
        cameraMode = false
        updateChips()
        // Loads around the current centre. Without a map, only the flag and the chips change.
        if (map != null) lifecycleScope.launch { loadStations(mapCenter()) }
    }

    /** Перечитать АЗС и снова открыть карточку этой АЗС (после отчёта или голоса). */
    fun refreshAndShowAzs(azsId: Long) {
        cameraMode = false
        updateChips()
        // The sheet reopens only if the station is in the reloaded list. The empty list returned
        // on an error opens nothing.
        lifecycleScope.launch { loadStations(mapCenter()).find { it.id == azsId }?.let { showBottomSheet(it) } }
    }

    fun switchToAzsMode() {
        // Reloads only when leaving the camera layer. A tap on the station chip while stations are
        // already shown does nothing.
        if (cameraMode) refreshAzsList()
    }

    /** Центрирует карту (или запоминает центр до её появления) и открывает карточку АЗС, если id > 0. */
    fun applyPendingCenter(lat: Double, lng: Double, azsId: Long) {
        // Before the map exists the target is stored in pending and applied in onViewCreated. A
        // later call replaces a target that has not been applied yet.
        if (map == null) pending = Triple(lat, lng, azsId) else centerAndOpen(lat, lng, azsId)
    }

    fun focusOnAzs(lat: Double, lng: Double, azsId: Long) = applyPendingCenter(lat, lng, azsId)

    /**
     * Focusing on a station leaves any chosen region and the camera layer, zooms to FOCUS_ZOOM
     * (15) and loads stations around the point. An azsId of 0 or less only centres the map.
     */
    private fun centerAndOpen(lat: Double, lng: Double, azsId: Long) {
        val p = GeoPoint(lat, lng)
        map?.controller?.setZoom(FOCUS_ZOOM)
        moveTo(p)
        cameraMode = false
        region = null
        regionButton?.text = "🗺 Регион"
        updateChips()
        lifecycleScope.launch {
            val list = loadStations(p)
            if (azsId > 0) list.find { it.id == azsId }?.let { showBottomSheet(it) }
        }
    }

    // ── Карточка АЗС ─────────────────────────────────────────────────────────

    fun showBottomSheet(azs: Azs) {
        // Without a context nothing is shown. Any open sheet is dismissed first.
        val ctx = context ?: return
        sheet?.dismiss()
        val v = layoutInflater.inflate(R.layout.sheet_azs, null)
        v.findViewById<TextView>(R.id.sheet_title).text = azsTitle(azs)
        v.findViewById<TextView>(R.id.sheet_address).text = azs.addressOrGeo()
        // Statuses missing from STATUS_LABELS show «Нет данных».
        v.findViewById<TextView>(R.id.sheet_status).text = STATUS_LABELS[azs.status] ?: "Нет данных"
        v.findViewById<View>(R.id.sheet_status_dot).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(ctx, statusColor(azs.status)))
        }
        v.findViewById<TextView>(R.id.sheet_queue).text = if (azs.queue > 0) "Очередь: ${azs.queue} авто" else "Без очереди"
        val prices = v.findViewById<LinearLayout>(R.id.sheet_prices_container)
        // Known fuel keys use their label from the form; any other key is shown upper-cased, so
        // "xyz" becomes XYZ. Prices are shown with two decimals.
        for ((fuel, price) in azs.prices) {
            prices.addView(sheetRow(ctx, "${PRICE_FIELDS.find { it.key == fuel }?.label ?: fuel.uppercase()} — ${"%.2f".format(price)} ₽"))
        }
        if (azs.prices.isEmpty()) prices.addView(sheetRow(ctx, "Нет данных о ценах"))
        // The limit line appears only when fuelLimit is non-null.
        azs.fuelLimit?.let {
            v.findViewById<TextView>(R.id.sheet_fuel_limit).apply { text = "⚠️ Лимит: $it л в одни руки"; visibility = View.VISIBLE }
        }
        val logo = v.findViewById<ImageView>(R.id.sheet_logo)
        // Glide is bound to this fragment, so the load follows the fragment's lifecycle. Without a
        // logo URL the image view is hidden.
        if (azs.logoUrl != null) Glide.with(this).load(azs.logoUrl).into(logo) else logo.visibility = View.GONE
        val from = myLocationMarker?.position
        // Distance is measured from the user's marker when there is one, otherwise from the map
        // centre, and the text says which. For example, 2350 m is shown as 2.4 km.
        val km = (from ?: mapCenter()).distanceToAsDouble(GeoPoint(azs.lat, azs.lng)) / 1000
        v.findViewById<TextView>(R.id.sheet_distance).text = "%.1f км %s".format(km, if (from != null) "от вас" else "от центра")

        // The vote and dispute helpers run in coroutines of the fragment's lifecycle scope and
        // receive the context, the station and, for the dispute, this fragment.
        v.findViewById<View>(R.id.sheet_btn_confirm).setOnClickListener { lifecycleScope.launch { sendConfirmVote(ctx, azs) } }
        v.findViewById<View>(R.id.sheet_btn_dispute).setOnClickListener { lifecycleScope.launch { showDisputeDialog(ctx, azs, this@MapFragmentSimple) } }
        v.findViewById<View>(R.id.sheet_btn_status).setOnClickListener { showReportDialog(azs) }
        v.findViewById<View>(R.id.sheet_btn_route).setOnClickListener { openRoute(azs) }
        val fav = v.findViewById<TextView>(R.id.sheet_btn_favorite)
        fav.text = favText(azs.id in FavoritesStore.getAll(ctx))
        // The label follows toggle's return value, which is the new state once the local set has
        // changed. The API call runs in the background.
        fav.setOnClickListener { fav.text = favText(FavoritesStore.toggle(ctx, azs.id)) }

        // Stored so that the next sheet, or onDestroyView, can dismiss it.
        sheet = BottomSheetDialog(ctx, R.style.Theme_Cyravik_BottomSheet).apply { setContentView(v); show() }
        // The last-update line is filled in after the sheet is already on screen.
        lifecycleScope.launch { loadLastUpdate(v, azs, ctx) }
    }

    private fun sheetRow(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text
        setTextColor(Color.WHITE); textSize = 15f; setPadding(0, 4, 0, 4)
    }

    private fun favText(on: Boolean) = if (on) "❤️ В избранном" else "🤍 В избранное"

    /** Маршрут в приложении карт: geo-ссылка с координатами АЗС. */
    private fun openRoute(azs: Azs) {
        // The geo URI centres on the station and adds a pin labelled with its title. The title is
        // encoded so it stays a single query value.
        val uri = Uri.parse("geo:${azs.lat},${azs.lng}?q=${azs.lat},${azs.lng}(${Uri.encode(azsTitle(azs))})")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Нет приложения для маршрута", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Отчёт о статусе, топливе, очереди и ценах ───────────────────────────

    /**
     * Форма отчёта: плашка статуса выбирает, куда он уходит. «Нет топлива» — reportFuelUnavailable,
     * «Ждём привоз» — sendFuelReport, «Не всё» и «По лимиту» — saveFuelTypes (топливо по видам и лимит),
     * остальные и одни цены — UnifiedReportSender (статус, очередь, цены).
     */
    private fun showReportDialog(azs: Azs) {
        val ctx = requireContext()
        // The choice lives on the fragment, so it is reset each time the form opens; otherwise it
        // would carry over from the previous form.
        reportChoice = null
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 8) }
        val row = LinearLayout(ctx)
        // One pill per REPORT_STATUSES entry, with its key in tag. The click handler reads that
        // tag back into reportChoice.
        val pills = REPORT_STATUSES.map { (key, label) ->
            TextView(ctx).apply {
                text = label; tag = key; textSize = 14f; setTextColor(Color.WHITE)
                setPadding(24, 12, 24, 12); setBackgroundResource(R.drawable.chip_inactive)
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = 12 }
            }
        }
        // StatusPillClickListener takes exactly seven pills, matching the seven REPORT_STATUSES
        // entries. Changing that list means changing this call and onStatusClick.
        val onPill = StatusPillClickListener(this, pills[0], pills[1], pills[2], pills[3], ctx, pills[4], pills[5], pills[6])
        pills.forEach { it.setOnClickListener(onPill); row.addView(it) }
        container.addView(HorizontalScrollView(ctx).apply { addView(row) })

        // The fuel section starts hidden and the queue section visible, which is what
        // showReportSections gives when nothing is chosen.
        val fuel = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // One spinner per fuel, in PRICE_FIELDS order, so index i of fuelSpinners, priceEts and
        // PRICE_FIELDS always refers to the same fuel.
        val fuelSpinners = PRICE_FIELDS.map { f ->
            fuel.addView(formLabel(ctx, f.label))
            Spinner(ctx).apply { adapter = StatusSpinnerAdapter(ctx, FUEL_STATES.map { it.second }) }.also { fuel.addView(it) }
        }
        fuel.addView(formLabel(ctx, "Лимит, л (если есть):"))
        val limitEt = formField(ctx, "Например: 20", InputType.TYPE_CLASS_NUMBER).also { fuel.addView(it) }
        container.addView(fuel)

        val queue = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        queue.addView(formLabel(ctx, "Очередь:"))
        val queueSpinner = Spinner(ctx).apply { adapter = QueueSpinnerAdapter(ctx, QUEUE_OPTIONS.map { it.first }) }
        queue.addView(queueSpinner)
        val priceEts = PRICE_FIELDS.map { f ->
            queue.addView(formLabel(ctx, "${f.label}, ₽:"))
            formField(ctx, f.hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).also { queue.addView(it) }
        }
        container.addView(queue)
        // Kept on the fragment so that showReportSections can toggle them when a pill is tapped.
        reportFuel = fuel
        reportQueue = queue

        // The form is wrapped in a ScrollView so that all of its sections can be reached on short
        // screens.
        AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle("✏️ ${azsTitle(azs)}")
            .setView(ScrollView(ctx).apply { addView(container) })
            .setPositiveButton("Отправить") { _, _ ->
                val choice = REPORT_STATUSES.find { it.first == reportChoice }
                // A comma is accepted as the decimal point. Blank, unparsable or non-positive
                // fields are dropped: "57,1" in the АИ-95 field gives "95" to 57.1, and "0" gives
                // nothing.
                val prices = PRICE_FIELDS.indices.mapNotNull { i ->
                    priceEts[i].text.toString().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { PRICE_FIELDS[i].key to it }
                }.toMap()
                // The dialog closes anyway, so an empty report only shows the message.
                if (choice == null && prices.isEmpty()) {
                    Toast.makeText(ctx, "Выберите статус или укажите цены", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Fuels left at «— не знаю» have a null key and are skipped, so only the fuels the
                // user marked are sent.
                val fuelState = PRICE_FIELDS.indices.mapNotNull { i ->
                    FUEL_STATES[fuelSpinners[i].selectedItemPosition].first?.let { PRICE_FIELDS[i].key to it }
                }.toMap()
                // A blank or non-numeric limit becomes null.
                val limit = limitEt.text.toString().toIntOrNull()
                // The spinner position picks the car count; for example, «3–5 машин» sends 3.
                val queueLen = QUEUE_OPTIONS[queueSpinner.selectedItemPosition].second
                lifecycleScope.launch {
                    // The pill key picks the sender. With no pill but some prices, the else branch
                    // runs with the station's current status.
                    when (choice?.first) {
                        "nofuel" -> reportFuelUnavailable(ctx, this@MapFragmentSimple, azs, PRICE_FIELDS.associate { it.key to "no" })
                        "incoming" -> sendFuelReport(ctx, azs)
                        "partial", "limit" -> saveFuelTypes(limit, ctx, choice.second, this@MapFragmentSimple, azs, choice.third, fuelState)
                        else -> UnifiedReportSender(prices, ctx, this@MapFragmentSimple, azs, choice?.third ?: azs.status, queueLen).run()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Показывает разделы формы, которые относятся к выбранной плашке. */
    internal fun showReportSections() {
        // No choice, full, waiting and closed show the queue and price section. Partial and limit
        // show the per-fuel section. Nofuel and incoming show neither.
        val c = reportChoice
        reportFuel?.visibility = if (c == "partial" || c == "limit") View.VISIBLE else View.GONE
        reportQueue?.visibility = if (c == null || c == "full" || c == "waiting" || c == "closed") View.VISIBLE else View.GONE
    }

    private fun formLabel(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text
        setTextColor(0xFFCBD5E1.toInt()); textSize = 14f; setPadding(0, 16, 0, 6)
    }

    /**
     * Dark-theme input with the given hint and input type, used for every text field in these
     * forms.
     */
    private fun formField(ctx: Context, hint: String, type: Int) = EditText(ctx).apply {
        this.hint = hint; inputType = type; textSize = 16f
        setTextColor(Color.WHITE); setHintTextColor(0xFF64748B.toInt())
    }

    // ── Жалоба на АЗС ────────────────────────────────────────────────────────

    /** Жалоба на АЗС (долгое нажатие на маркер): закрыта, дубликат, неверное место или другое — с комментарием. */
    fun showReportDuplicateDialog(azs: Azs) {
        val ctx = context ?: return
        val v = layoutInflater.inflate(R.layout.dialog_report_azs, null)
        v.findViewById<TextView>(R.id.report_azs_title).text = "⚠️ Сообщить об АЗС"
        v.findViewById<TextView>(R.id.report_azs_subtitle).text = "${azsTitle(azs)} · ${azs.addressOrGeo()}"
        val group = v.findViewById<RadioGroup>(R.id.report_type_group)
        val comment = v.findViewById<EditText>(R.id.report_comment)
        AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setView(v)
            .setPositiveButton("Отправить") { _, _ ->
                val reason = when (group.checkedRadioButtonId) {
                    R.id.report_type_closed -> "closed"
                    R.id.report_type_wrong_coords -> "wrong_coords"
                    R.id.report_type_other -> "other"
                    else -> "duplicate"
                }
                // The comment is sent trimmed, and as an empty string when nothing was typed.
                val payload = JSONObject().put("reason", reason).put("comment", comment.text.toString().trim())
                lifecycleScope.launch { sendAzsReport(azs.id, payload, ctx) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── Добавление АЗС и камер ───────────────────────────────────────────────

    /** Долгое нажатие на карту: добавить здесь АЗС или камеру. */
    private fun showAddHereDialog(p: GeoPoint) {
        val ctx = context ?: return
        AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle("📍 %.4f, %.4f".format(p.latitude, p.longitude))
            .setItems(arrayOf("⛽ Добавить АЗС", "📷 Добавить камеру")) { _, which ->
                if (which == 0) lifecycleScope.launch { showAddAzsDialogContent(ctx, p.latitude, p.longitude) }
                else showCameraDialog(p.latitude, p.longitude, null)
            }
            .show()
    }

    private fun onLogoPicked(uri: Uri?) {
        // A cancelled picker delivers null and leaves any earlier pick in place.
        if (uri == null) return
        pendingLogoUri = uri
        // A file picked outside a content provider has no display name; its path's last part is used.
        pendingLogoName = runCatching {
            requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment
        // The preview updates only when pendingLogoPreview is set.
        pendingLogoPreview?.let { Glide.with(this).load(uri).into(it); it.visibility = View.VISIBLE }
    }

    /** Камера: тип, ограничение, направление, комментарий; без camera — новая в точке (lat, lng). */
    private fun showCameraDialog(lat: Double, lng: Double, camera: Camera?) {
        val ctx = requireContext()
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(64, 32, 64, 16) }
        container.addView(formLabel(ctx, "Тип камеры:"))
        val typeSpinner = Spinner(ctx).apply {
            adapter = StatusSpinnerAdapter(ctx, CAMERA_TYPES.map { it.second })
            // The spinner starts on the camera's own type. A new camera, or a type not in the
            // list, gives index -1, which coerceAtLeast turns into 0, "speed".
            setSelection(CAMERA_TYPES.indexOfFirst { it.first == camera?.camType }.coerceAtLeast(0))
        }
        container.addView(typeSpinner)
        container.addView(formLabel(ctx, "Ограничение скорости, км/ч:"))
        // An existing camera's values are filled in. For a new camera the fields stay empty, so
        // the hints show.
        val speedEt = formField(ctx, "60", InputType.TYPE_CLASS_NUMBER).apply { setText(camera?.speedLimit?.toString().orEmpty()) }
        container.addView(speedEt)
        container.addView(formLabel(ctx, "Направление, °:"))
        val dirEt = formField(ctx, "0–359", InputType.TYPE_CLASS_NUMBER).apply { setText(camera?.direction?.toString().orEmpty()) }
        container.addView(dirEt)
        container.addView(formLabel(ctx, "Комментарий:"))
        val commentEt = formField(ctx, "Необязательно", InputType.TYPE_CLASS_TEXT)
        container.addView(commentEt)

        // The title and the button text depend on whether an existing camera is being edited.
        AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle(if (camera == null) "📷 Добавить камеру" else "📷 ${camera.shortLabel()}")
            .setView(container)
            .setPositiveButton(if (camera == null) "Добавить" else "Сохранить") { _, _ ->
                val type = CAMERA_TYPES[typeSpinner.selectedItemPosition].first
                // A blank or non-numeric speed or direction becomes null. Any integer is passed on
                // as typed.
                val speed = speedEt.text.toString().toIntOrNull()
                val dir = dirEt.text.toString().toIntOrNull()
                val comment = commentEt.text.toString().trim()
                lifecycleScope.launch {
                    // A null camera means adding one at (lat, lng); otherwise the given camera is
                    // updated.
                    if (camera == null) addCameraAndNotify(ctx, lat, lng, type, speed, dir, comment)
                    else saveCameraUpdate(ctx, this@MapFragmentSimple, camera, type, speed, dir, comment)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── Камеры ───────────────────────────────────────────────────────────────

    /** Слой камер: после добавления или правки камеры, и по фильтру «Камеры». */
    fun reloadCameraAfterAdd() = showCameras()

    private fun showCameras() {
        // The flag is set first, so a station load still running drops its result.
        cameraMode = true
        updateChips()
        if (map != null) lifecycleScope.launch { loadCameraMarkers() }
    }

    /** Камеры вокруг центра карты (или выбранного региона) вместо прежних маркеров; касание — правка. */
    private suspend fun loadCameraMarkers(): List<Camera> {
        val ctx = context ?: return emptyList()
        // The centre is read when the load starts. When a region is chosen, the region is used
        // instead.
        val at = mapCenter()
        val r = region
        val res = if (r != null) HttpApi.getCamerasByRegion(r.id, LIMIT, ctx)
        else HttpApi.getCameras(at.latitude, at.longitude, RADIUS_KM, LIMIT, ctx)
        // If the user switched back to stations while the request ran, the result is dropped.
        val mv = map?.takeIf { cameraMode } ?: return emptyList()
        when (res) {
            is HttpApi.ApiResult.Ok -> {
                mv.overlays.removeAll(MarkerExceptMyLocationFilter(this))
                for (cam in res.value) {
                    // A plain osmdroid marker whose tap opens the camera form for editing that
                    // camera.
                    val m = Marker(mv)
                    m.position = GeoPoint(cam.lat, cam.lng)
                    m.title = cam.shortLabel()
                    m.relatedObject = cam
                    m.icon = ContextCompat.getDrawable(ctx, R.drawable.ic_marker_camera)
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    m.setOnMarkerClickListener { _, _ -> showCameraDialog(cam.lat, cam.lng, cam); true }
                    mv.overlays.add(m)
                }
                mv.invalidate()
                showStatus("📷 Камер: ${res.value.size}")
                return res.value
            }
            is HttpApi.ApiResult.Err -> {
                showStatus("❌ Камеры не загружены: ${res.message}")
                return emptyList()
            }
        }
    }

    private fun updateChips() {
        // Exactly one chip is active, and cameraMode decides which.
        chipAzs?.setBackgroundResource(if (cameraMode) R.drawable.chip_inactive else R.drawable.chip_active)
        chipCameras?.setBackgroundResource(if (cameraMode) R.drawable.chip_active else R.drawable.chip_inactive)
    }

    // ── Поиск и регион ───────────────────────────────────────────────────────

    private fun showSearchDialog() {
        val ctx = requireContext()
        val input = formField(ctx, "Название, сеть или адрес", InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
            .setTitle("🔍 Поиск АЗС")
            .setView(input)
            .setPositiveButton("Найти") { _, _ ->
                val query = input.text.toString().trim()
                // An empty query, or a map that is gone, closes the dialog without searching.
                val mv = map
                if (query.isEmpty() || mv == null) return@setPositiveButton
                statusText?.apply { text = "🔍 Поиск..."; visibility = View.VISIBLE }
                lifecycleScope.launch { executeSearch(query, mv) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private suspend fun executeSearch(query: String, map: MapView) {
        try {
            // At most 50 results. The search reads neither the chosen region nor the active layer.
            val result = HttpApi.searchAzs(query, 50, requireContext())
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val azsList = result.value
                    // An empty result returns before addMarkers, so the map is left untouched.
                    if (azsList.isEmpty()) {
                        showStatus("❌ Ничего не найдено")
                        return
                    }
                    // Results are added on top of the markers already shown; those are not cleared
                    // first.
                    addMarkers(map, azsList)
                    showStatus("✅ Найдено: ${azsList.size} АЗС")
                    // The map centres on the first result at zoom 15, and only a lone result opens
                    // its sheet directly.
                    val first = azsList[0]
                    map.controller.animateTo(GeoPoint(first.lat, first.lng))
                    map.controller.setZoom(FOCUS_ZOOM)
                    if (azsList.size == 1) {
                        showBottomSheet(azsList[0])
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    showStatus("❌ Ошибка поиска")
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or from drawing the results is logged and reported as
            // a general error.
            Log.e(TAG, "Search error", e)
            showStatus("❌ Ошибка")
        }
    }

    private fun showRegionDialog() {
        val ctx = requireContext()
        // Regions are fetched each time the dialog is opened, and the list appears only once they
        // arrive.
        lifecycleScope.launch {
            when (val r = HttpApi.listRegions(ctx)) {
                is HttpApi.ApiResult.Ok -> AlertDialog.Builder(ctx, R.style.Theme_Cyravik_DarkDialog)
                    .setTitle("🗺 Выберите регион")
                    .setItems(r.value.map { it.name }.toTypedArray()) { _, i -> onRegionSelected(r.value[i]) }
                    .show()
                is HttpApi.ApiResult.Err -> Toast.makeText(ctx, "❌ ${r.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** АЗС или камеры региона (по слою); прежние маркеры убираются сразу, «Вы здесь» остаётся. */
    private fun onRegionSelected(r: HttpApi.Region) {
        // Without a map the choice is ignored and region keeps its old value.
        val mv = map ?: return
        region = r
        regionButton?.text = "🗺 ${r.name}"
        mv.overlays.removeAll(MarkerExceptMyLocationFilter(this))
        lifecycleScope.launch {
            // Loads for whichever layer is active, then centres on the first result. The point
            // passed to loadStations is unused once a region is set. An empty or failed load
            // leaves the map where it was.
            val first = if (cameraMode) loadCameraMarkers().firstOrNull()?.let { GeoPoint(it.lat, it.lng) }
            else loadStations(mapCenter()).firstOrNull()?.let { GeoPoint(it.lat, it.lng) }
            first?.let { moveTo(it) }
        }
    }

    // ── Моё местоположение ───────────────────────────────────────────────────

    /** Центрирует карту на последнем известном местоположении устройства и ставит маркер «Вы здесь». */
    @SuppressLint("MissingPermission")
    private fun centerOnMyLocation() {
        val mv = map ?: return
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each enabled provider is asked for its last fix and the newest one by time is kept. No
        // fresh fix is requested, so a device with no stored fix gets only a status message.
        val loc = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (loc == null) { showStatus("📍 Местоположение пока неизвестно"); return }
        val p = GeoPoint(loc.latitude, loc.longitude)
        // The marker is created once and only moved afterwards.
        val m = myLocationMarker ?: Marker(mv).also {
            it.title = "Вы здесь"
            it.icon = ContextCompat.getDrawable(mv.context, R.drawable.bg_my_location_dot)
            it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            myLocationMarker = it
        }
        m.position = p
        // Added only when it is not already among the overlays, so repeated taps don't stack
        // copies of it.
        if (m !in mv.overlays) mv.overlays.add(m)
        // The nearby list is re-sorted from the new position without reloading stations.
        showNearby(p)
        lastCenter = p
        mv.controller.animateTo(p)
    }

    // ── Общее ────────────────────────────────────────────────────────────────

    /** Список «рядом»: расстояния и порядок — от точки [origin]. */
    private fun showNearby(origin: GeoPoint) {
        // The same origin goes to the adapter and is used for the sort.
        nearbyAdapter?.setOrigin(origin.latitude, origin.longitude)
        // Nearest first: stations 3 km and 1 km away come out in the order 1 km, 3 km.
        nearbyAdapter?.submit(nearby.sortedBy { origin.distanceToAsDouble(GeoPoint(it.lat, it.lng)) })
    }

    private fun moveTo(p: GeoPoint) {
        // lastCenter is updated even without a map, so the centre is kept until the view exists.
        lastCenter = p
        map?.controller?.setCenter(p)
    }

    /**
     * Uses the live map centre once layout has happened, otherwise the centre that was last set.
     */
    private fun mapCenter(): GeoPoint =
        map?.takeIf { it.isLayoutOccurred }?.mapCenter?.let { GeoPoint(it.latitude, it.longitude) } ?: lastCenter

    /** Строка состояния над картой; гаснет через 3 с. */
    private fun showStatus(text: String) {
        statusText?.apply {
            this.text = text
            visibility = View.VISIBLE
            // Each call posts its own hide, 3000 ms after that call.
            postDelayed({ visibility = View.GONE }, 3000)
        }
    }

    companion object {
        private const val TAG = "MapFragmentSimple"
        private const val DEFAULT_LAT = 51.6605
        private const val DEFAULT_LNG = 39.2005
        private const val DEFAULT_ZOOM = 12.0
        private const val FOCUS_ZOOM = 15.0
        /**
         * The radius in kilometres and the result cap apply to both stations and cameras.
         */
        private const val RADIUS_KM = 50
        private const val LIMIT = 500

        /**
         * Each entry is a fuel key, a label and a hint price. This order fixes the order of the
         * spinners and price fields in the report form.
         */
        internal val PRICE_FIELDS = listOf(
            PriceField("92", "АИ-92", "52.40"), PriceField("95", "АИ-95", "57.10"), PriceField("100", "АИ-100", "70.20"),
            PriceField("diesel", "ДТ", "64.30"), PriceField("gas", "Газ", "26.50"),
        )
        /** Плашки формы отчёта: ключ, подпись, статус для API. */
        private val REPORT_STATUSES = listOf(
            Triple("full", "🟢 Есть всё", Azs.STATUS_FULL),
            Triple("partial", "🟡 Не всё", Azs.STATUS_PARTIAL),
            Triple("limit", "🟠 По лимиту", Azs.STATUS_PARTIAL),
            Triple("waiting", "🔵 Очередь", Azs.STATUS_WAITING),
            Triple("nofuel", "🔴 Нет топлива", Azs.STATUS_CLOSED),
            Triple("incoming", "🚚 Ждём привоз", "incoming"),
            Triple("closed", "⛔ Закрыта", Azs.STATUS_CLOSED),
        )
        /** Наличие одного вида топлива (null — не указано). */
        private val FUEL_STATES = listOf(null to "— не знаю", "yes" to "✅ Есть", "low" to "⚠️ Мало", "limit" to "🔢 По лимиту", "no" to "❌ Нет")
        /** Очередь: подпись и число машин, которое уходит в отчёт. */
        private val QUEUE_OPTIONS = listOf("Без очереди" to 0, "1–2 машины" to 1, "3–5 машин" to 3, "6 и больше" to 6)
        /**
         * Each entry is a type key for the API and its spinner label. Index 0 is the default for
         * new cameras.
         */
        private val CAMERA_TYPES = listOf("speed" to "🚓 Скорость", "redlight" to "🔴 Светофор", "mobile" to "📸 Мобильная")
        private val STATUS_LABELS = mapOf(
            Azs.STATUS_FULL to "Есть топливо", Azs.STATUS_PARTIAL to "Есть не всё",
            Azs.STATUS_WAITING to "Очередь / ожидание", Azs.STATUS_CLOSED to "Нет топлива",
        )

        /**
         * The title falls back from the network name to the brand, and then to the id.
         */
        private fun azsTitle(azs: Azs) = azs.networkName ?: azs.brand ?: "АЗС #${azs.id}"

        /**
         * Any status not listed gets the unknown colour.
         */
        private fun statusColor(status: String) = when (status) {
            Azs.STATUS_FULL -> R.color.status_full
            Azs.STATUS_PARTIAL -> R.color.status_partial
            Azs.STATUS_WAITING -> R.color.status_waiting
            Azs.STATUS_CLOSED -> R.color.status_closed
            else -> R.color.status_unknown
        }

        /**
         * Any status not listed gets the unknown marker icon.
         */
        private fun markerIcon(status: String) = when (status) {
            Azs.STATUS_FULL -> R.drawable.ic_marker_full
            Azs.STATUS_PARTIAL -> R.drawable.ic_marker_partial
            Azs.STATUS_WAITING -> R.drawable.ic_marker_waiting
            Azs.STATUS_CLOSED -> R.drawable.ic_marker_closed
            else -> R.drawable.ic_marker_unknown
        }

        /** Плашки статуса в форме отчёта: отмечает нажатую и показывает разделы формы для неё. */
        fun onStatusClick(f: MapFragmentSimple, t1: TextView, t2: TextView, t3: TextView, t4: TextView, ctx: Context, t5: TextView, t6: TextView, t7: TextView, v: View) {
            // The tapped pill is found by identity. It becomes active with dark text; the others
            // become inactive with white text.
            for (t in listOf(t1, t2, t3, t4, t5, t6, t7)) {
                t.setBackgroundResource(if (t === v) R.drawable.chip_active else R.drawable.chip_inactive)
                t.setTextColor(ContextCompat.getColor(ctx, if (t === v) R.color.appBackground else R.color.white))
            }
            // A tag that is not a String clears the choice.
            f.reportChoice = v.tag as? String
            f.showReportSections()
        }
    }
}

/** Тайлы офлайн-карты, которые ставит unpackOfflineTiles, — впереди обычных источников osmdroid. */
private class OfflineFirstTileProvider(ctx: Context, dir: File) : MapTileProviderBasic(ctx) {
    /**
     * Inserting at index 0 puts the offline module ahead of the default providers, so a tile found
     * on disk is used before any other source.
     */
    init { mTileProviderList.add(0, OfflineTiles(dir)) }
}

/** Читает dir/z/x/y.png (y считается с севера, как у osmdroid). */
private class OfflineTiles(private val dir: File) : MapTileModuleProviderBase(1, 40) {
    /**
     * The base constructor arguments give one loader thread and a pending queue of 40 tiles.
     */
    override fun getName() = "offline"
    override fun getThreadGroupName() = "offline"
    override fun getUsesDataConnection() = false
    override fun getMinimumZoomLevel() = 0
    override fun getMaximumZoomLevel() = 22
    /**
     * Tile source changes are ignored: the folder layout alone decides which tiles load.
     */
    override fun setTileSource(source: ITileSource?) {}
    override fun getTileLoader(): TileLoader = object : TileLoader() {
        // A missing file returns null, and the next provider in the list is asked instead.
        override fun loadTile(index: Long): Drawable? {
            val z = MapTileIndex.getZoom(index)
            val f = File(dir, "$z/${MapTileIndex.getX(index)}/${MapTileIndex.getY(index)}.png")
            // The whole file is read into memory and decoded to a bitmap.
            return if (f.exists()) f.readBytes().let { BitmapDrawable(null, BitmapFactory.decodeByteArray(it, 0, it.size)) } else null
        }
    }
}
