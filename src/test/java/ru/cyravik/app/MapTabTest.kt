/*
 * Tests the map tab hosted in MainMapActivity against the ApiStub server: offline tiles, station
 * markers and the nearby list, the station bottom sheet, reports, votes, adding stations and
 * cameras, search, region choice, routing, favourites and focus intents. open starts the activity,
 * stops tile downloads and waits for station markers. Later steps find markers among map.overlays
 * by type and related object. Map gestures are synthesised by touch, which draws the map once so
 * markers know their screen positions, then sends down and up events separated by main-looper
 * time. Dialog helpers wait for the latest AlertDialog or BottomSheetDialog and find views by text
 * or hint.
 */
package ru.cyravik.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.cyravik.stub.ApiStub

/** The map tab as the app hosts it: MainMapActivity's first tab, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * Set by open; every test calls open before touching the map.
     */
    private lateinit var a: MainMapActivity
    /**
     * Looked up on each access, so it always reflects the current activity's view.
     */
    private val map: MapView get() = a.findViewById(R.id.map_view)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Each test starts from a running, freshly reset server.
     */
    @Before fun stand() { TestApi.start(); ApiStub.reset() }

    // ── helpers ──
    private fun open(intent: Intent? = null) {
        a = Robolectric.buildActivity(MainMapActivity::class.java, intent).setup().get()
        // Turning off the data connection keeps osmdroid from fetching tiles over the network, so
        // only the installed offline tiles are used.
        map.setUseDataConnection(false)
        idleUntil(what = "station markers") { stations().isNotEmpty() }
    }
    private fun stations() = map.overlays.filterIsInstance<AzsMarker>()
    private fun cameras() = map.overlays.filterIsInstance<Marker>().filter { it.relatedObject is Camera }
    private fun station(id: Long) = stations().first { (it.relatedObject as Azs).id == id }
    /**
     * Idling the looper after the click lets posted work and dialog shows run before the next
     * assertion.
     */
    private fun click(id: Int, root: View = a.window.decorView) { root.findViewById<View>(id).performClick(); looper.idle() }

    /** A tap on the map at [p], or a long press when [holdMs] is long. */
    private fun touch(p: GeoPoint, holdMs: Long = 50) {
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))) // markers learn where they are
        // Converts the geo point to screen pixels with the current projection, so the events land
        // on the marker at that point.
        val pt = map.projection.toPixels(p, null)
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x.toFloat(), pt.y.toFloat(), 0))
        // The hold decides the gesture: 50 ms gives a tap and 1000 ms a long press. The 400 ms
        // idle after the up event lets the resulting callbacks run.
        looper.idleFor(Duration.ofMillis(holdMs))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, pt.x.toFloat(), pt.y.toFloat(), 0))
        looper.idleFor(Duration.ofMillis(400))
    }
    private fun longPress(p: GeoPoint) = touch(p, 1000)
    /** A map point with no marker within 40 px. */
    private fun emptySpot(): GeoPoint {
        // Scans a 20 px grid from (20, 20) for the first point more than 40 px from every marker.
        // For example, a single marker at (20, 20) rules out (20, 40) at 20 px but allows (20, 80)
        // at 60 px.
        val pts = map.overlays.filterIsInstance<Marker>().map { map.projection.toPixels(it.position, null) }
        for (x in 20 until map.width step 20) for (y in 20 until map.height step 20)
            if (pts.all { Math.hypot((it.x - x).toDouble(), (it.y - y).toDouble()) > 40 }) return map.projection.fromPixels(x, y) as GeoPoint
        // Throws IllegalStateException when markers cover every grid point.
        error("no empty spot")
    }

    private fun sheets() = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>()
    /**
     * The sheet's root view is reached through its title view, in the most recently shown sheet.
     */
    private fun sheet(): View = sheets().last().findViewById<View>(R.id.sheet_title)!!.rootView
    private fun sheetText(id: Int) = sheet().findViewById<TextView>(id).text.toString()
    /**
     * The station is centred first so it is on screen for the tap. A new sheet is detected by the
     * count growing past n, and its address must match addressOrGeo.
     */
    private fun openSheet(id: Long) {
        val n = sheets().size
        map.controller.setCenter(station(id).position)
        touch(station(id).position)
        idleUntil(what = "sheet") { sheets().size > n }
        assertEquals((station(id).relatedObject as Azs).addressOrGeo(), sheetText(R.id.sheet_address))
    }
    /** Runs [act] and waits until the station sheet opens again. */
    private fun reopens(act: () -> Unit) { val n = sheets().size; act(); idleUntil(what = "sheet reopened") { sheets().size > n } }

    private fun dialog(title: String? = null): AlertDialog {
        // A null title accepts any latest alert dialog; otherwise the title must match exactly.
        idleUntil(what = "dialog $title") { ShadowAlertDialog.getLatestAlertDialog()?.let { title == null || shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    private fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); looper.idle() }
    private fun AlertDialog.item(i: Int) { shadowOf(this).clickOnItem(i); looper.idle() }
    /**
     * Lists the view and all its descendants in pre-order; text and edit pick the first match by
     * exact text or by hint.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Dialog.text(t: String) = views(window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == t }
    private fun Dialog.edit(hint: String) = views(window!!.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    private fun Dialog.tap(t: String) { text(t).performClick(); looper.idle() }
    /**
     * Matches on prefix, so the points and counts at the end of some toasts need not be spelled
     * out.
     */
    private fun toast(text: String) = idleUntil(what = "toast $text") { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }
    private fun grantLocation(lat: Double, lng: Double) {
        // Grants fine location and sets a GPS last-known fix stamped with the current time.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(a.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }

    // ── 1. stations on the map ──
    @Test fun stationsOnTheOfflineMapNearbyListZoomAndMyLocation() {
        open()
        val dir = File(Configuration.getInstance().osmdroidTileCache, "offline")
        // The .installed file marks the offline tiles as unpacked.
        assertTrue(File(dir, ".installed").exists())
        val tile = MapTileIndex.getTileIndex(12, 2494, 1359)
        idleUntil(what = "offline tile") { map.tileProvider.getMapTile(tile) != null }
        // Installed once: a second start finds the marker and writes no tiles.
        val tileFile = File(dir, "12/2494/1359.png")
        // After the tile is deleted, a second activity start must not write it back, because the
        // marker file is already there.
        assertTrue(tileFile.delete())
        Robolectric.buildActivity(MainMapActivity::class.java).setup()
        assertFalse(tileFile.exists())

        assertEquals(17, stations().size)
        // Marker icons follow station status: station 4 uses the closed icon and station 1 the
        // full icon.
        assertEquals(R.drawable.ic_marker_closed, shadowOf(station(4).icon).createdFromResId)
        assertEquals(R.drawable.ic_marker_full, shadowOf(station(1).icon).createdFromResId)
        assertEquals("АЗС рядом: 17", a.findViewById<TextView>(R.id.nearby_count).text)
        val rv = a.findViewById<RecyclerView>(R.id.nearby_recycler)
        assertEquals(17, rv.adapter!!.itemCount)
        // Reads the distance after "·" in each visible row. A value starting with "<" counts as 0,
        // and otherwise " км" is stripped and the rest parsed. The rows must be in ascending
        // order.
        fun km() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.nearby_subtitle).text.toString().substringAfter("·").trim() }
            .map { if (it.startsWith("<")) 0.0 else it.removeSuffix(" км").toDouble() }
        assertEquals(km().sorted(), km())

        // The map starts at zoom 12. Each button moves one level, with a second of looper time for
        // the animation.
        click(R.id.btn_zoom_in); looper.idleFor(Duration.ofSeconds(1))
        assertEquals(13.0, map.zoomLevelDouble, 0.01)
        click(R.id.btn_zoom_out); looper.idleFor(Duration.ofSeconds(1))
        assertEquals(12.0, map.zoomLevelDouble, 0.01)

        // Without permission, the first click only requests ACCESS_FINE_LOCATION. After the grant,
        // a second click places myLocationMarker at the fix and centres the map there.
        click(R.id.btn_my_location)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        grantLocation(51.68, 39.22)
        click(R.id.btn_my_location); looper.idleFor(Duration.ofSeconds(2))
        val me = a.supportFragmentManager.fragments.filterIsInstance<MapFragmentSimple>().single().myLocationMarker!!
        assertTrue(me in map.overlays)
        assertEquals(51.68, me.position.latitude, 1e-6)
        assertEquals(39.22, map.mapCenter.longitude, 1e-3)
        // The nearby list is re-sorted by distance from the new position.
        assertEquals(km().sorted(), km()) // nearest to the new position first
    }

    // ── 2. station sheet ──
    @Test fun markerAndNearbyRowOpenTheStationSheet() {
        open()
        openSheet(3)
        assertEquals("Чернозёмнефть", sheetText(R.id.sheet_title))
        assertEquals("Очередь / ожидание", sheetText(R.id.sheet_status))
        assertEquals("Очередь: 5 авто", sheetText(R.id.sheet_queue))
        assertEquals("⚠️ Лимит: 20 л в одни руки", sheetText(R.id.sheet_fuel_limit))
        assertTrue(sheetText(R.id.sheet_distance).endsWith("км от центра"))
        val prices = views(sheet().findViewById(R.id.sheet_prices_container)).filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(setOf("АИ-92 — 51.90 ₽", "АИ-95 — 56.50 ₽", "АИ-100 — 70.20 ₽", "ДТ — 63.80 ₽"), prices.toSet())
        // The last-update line is fetched separately and becomes visible later, hence the wait.
        idleUntil(what = "last update") { sheet().findViewById<View>(R.id.sheet_updated).visibility == View.VISIBLE }
        assertEquals("Последнее обновление: водитель, 15 мин. назад", sheetText(R.id.sheet_updated))
        // The dispute button's first TextView holds its label.
        assertEquals("❌ Не соответствует", sheet().findViewById<ViewGroup>(R.id.sheet_btn_dispute).let { views(it).filterIsInstance<TextView>().first().text })

        // Data older than a day turns the dispute card amber.
        openSheet(4)
        idleUntil(what = "old data mark") { views(sheet().findViewById(R.id.sheet_btn_dispute)).filterIsInstance<TextView>().first().text == "🕐 Данные устарели" }
        // A station with no prices shows a single placeholder TextView.
        assertEquals("Нет данных о ценах", views(sheet().findViewById(R.id.sheet_prices_container)).filterIsInstance<TextView>().single().text)

        val rv = a.findViewById<RecyclerView>(R.id.nearby_recycler)
        val n = sheets().size
        // Tapping the first nearby row opens one more sheet, titled as that row.
        rv.getChildAt(0).performClick(); looper.idle()
        assertEquals(n + 1, sheets().size)
        assertEquals(rv.getChildAt(0).findViewById<TextView>(R.id.nearby_title).text, sheetText(R.id.sheet_title))
    }

    // ── 3. status, queue and prices ──
    @Test fun reportsFromTheSheetGoThroughTheirSenders() {
        open()
        openSheet(5)
        // Opens the status dialog from the sheet; its title carries the station name. The helper
        // optionally taps a status pill, fills fields, then confirms.
        fun report(pill: String?, fill: (AlertDialog) -> Unit = {}) {
            click(R.id.sheet_btn_status, sheet())
            val d = dialog("✏️ Дон-АЗС")
            pill?.let { d.tap(it) }
            fill(d); d.ok()
        }
        // With neither a status nor a price, the report is refused with a toast.
        report(null)
        toast("Выберите статус или укажите цены")

        reopens { report("🔵 Очередь") { d ->
            views(d.window!!.decorView).filterIsInstance<Spinner>().last().setSelection(2)
            d.edit("57.10").setText("58,10")
        } }
        toast("✅ Данные обновлены! (+10 баллов)")
        assertEquals("Очередь / ожидание", sheetText(R.id.sheet_status))
        assertEquals("Очередь: 3 авто", sheetText(R.id.sheet_queue))
        assertTrue(views(sheet()).any { it is TextView && it.text == "АИ-95 — 58.10 ₽" })

        reopens { report("🟠 По лимиту") { d ->
            assertFalse(d.edit("57.10").isShown)
            views(d.window!!.decorView).filterIsInstance<Spinner>().first().setSelection(4)
            d.edit("Например: 20").setText("30")
        } }
        toast("✅ 🟠 По лимиту, лимит 30л — отправлено!")
        assertEquals("Есть не всё", sheetText(R.id.sheet_status))
        assertEquals("⚠️ Лимит: 30 л в одни руки", sheetText(R.id.sheet_fuel_limit))

        reopens { report("🔴 Нет топлива") }
        toast("🔴 Нет топлива — отправлено!")
        assertEquals("Нет топлива", sheetText(R.id.sheet_status))

        // This report does not reopen the sheet, so it is not wrapped in reopens.
        report("🚚 Ждём привоз")
        toast("✅ Ожидается привоз — отправлено!")
    }

    // ── 4. confirm and dispute ──
    @Test fun confirmAndDisputeWithTheirRefusals() {
        open()
        openSheet(1)
        // A confirmation reopens the sheet and awards points. A second confirmation from the same
        // user is refused.
        reopens { click(R.id.sheet_btn_confirm, sheet()) }
        toast("✅ Данные подтверждены! (+2 балла")
        click(R.id.sheet_btn_confirm, sheet())
        toast("Вы уже голосовали")

        openSheet(2)
        click(R.id.sheet_btn_dispute, sheet())
        // A dispute with no reason is refused. With a reason, it is sent and the toast shows the
        // complaint count.
        dialog("❌ Данные не соответствуют").ok()
        toast("Укажите причину")
        click(R.id.sheet_btn_dispute, sheet())
        dialog("❌ Данные не соответствуют").let { it.edit("Опишите что не соответствует...").setText("Цены другие"); reopens { it.ok() } }
        toast("⚠️ Жалоба отправлена админу! (1/5 жалоб")

        openSheet(4)
        click(R.id.sheet_btn_dispute, sheet())
        // For station 4, whose data is old, the dispute dialog is the stale-data one, and
        // confirming it marks the data as outdated.
        reopens { dialog("🕐 Данные устарели").ok() }
        toast("🕐 Данные отмечены как устаревшие")

        // One's own update can't be voted on.
        click(R.id.sheet_btn_status, sheet())
        // dialog() without a title takes whichever alert dialog appeared last.
        dialog().let { it.tap("🚚 Ждём привоз"); it.ok() }
        toast("✅ Ожидается привоз")
        click(R.id.sheet_btn_confirm, sheet())
        toast("Нельзя голосовать за своё обновление")
    }

    // ── 5. report a station ──
    @Test fun longPressOnAStationMarkerReportsIt() {
        open()
        // The station is centred so the long press lands on its marker; that opens the report
        // dialog, whose subtitle includes the station's address.
        map.controller.setCenter(station(7).position)
        longPress(station(7).position)
        val d = dialog()
        assertTrue(d.findViewById<TextView>(R.id.report_azs_subtitle).text.contains("ул. 9 Января"))
        d.findViewById<RadioGroup>(R.id.report_type_group).check(R.id.report_type_wrong_coords)
        d.findViewById<EditText>(R.id.report_comment).setText("Стоит через дорогу")
        d.ok()
        toast("✅ Спасибо! После проверки администратором")
    }

    // ── 6. add a station ──
    private fun addDialog(): AlertDialog {
        // A long press on an empty spot opens a chooser; item 0 leads to the add-station form.
        longPress(emptySpot())
        dialog().item(0)
        return dialog("⛽ Добавить АЗС")
    }

    @Test fun longPressOnTheMapAddsAStationWithItsLogo() {
        open()
        // An empty name is refused first, then a form with every fuel checkbox cleared.
        addDialog().ok()
        toast("Введите название АЗС")
        addDialog().let { d ->
            d.edit("Например: Лукойл №123").setText("Новая")
            views(d.window!!.decorView).filterIsInstance<CheckBox>().forEach { it.isChecked = false }
            d.ok()
        }
        toast("Выберите хотя бы один вид топлива")

        val d = addDialog()
        d.edit("Например: Лукойл №123").setText("Трасса-Ойл Северная")
        d.tap("Другая / Неизвестная")
        // Item 4 of the network picker is expected to set the station's networkName.
        dialog("Выберите сеть").item(4)
        d.edit("ул. Ленина, 1").setText("ул. Новая, 1")
        d.tap("📷 Выбрать из галереи")
        val pick = shadowOf(a as Activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A four-byte file is returned from the gallery pick as the logo; after confirming, the
        // new marker's station must carry a logoUrl.
        val png = File(a.cacheDir, "logo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        shadowOf(a as Activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        looper.idle()
        d.ok()
        toast("✅ АЗС «Трасса-Ойл Северная» добавлена!")
        idleUntil(what = "new station marker") { stations().any { (it.relatedObject as Azs).address == "ул. Новая, 1" } }
        val added = stations().map { it.relatedObject as Azs }.first { it.address == "ул. Новая, 1" }
        assertEquals("Трасса-Ойл", added.networkName)
        assertNotNull(added.logoUrl)
    }

    // ── 7. cameras ──
    @Test fun cameraLayerAddsAndEditsCamerasAndSwitchesBack() {
        open()
        // The camera chip swaps the layer: station markers go and seven camera markers appear.
        click(R.id.chip_dps)
        idleUntil(what = "camera markers") { cameras().isNotEmpty() }
        assertTrue(stations().isEmpty())
        assertEquals(7, cameras().size)
        assertTrue(cameras().any { it.title == "🔴 Светофор" })

        val before = cameras().map { (it.relatedObject as Camera).id }
        longPress(emptySpot())
        // Item 1 of the long-press chooser opens the add-camera form. Its speed field, hinted
        // "60", is set to 70, and the new camera is the one whose id was not present before.
        dialog().item(1)
        dialog("📷 Добавить камеру").let { it.edit("60").setText("70"); it.ok() }
        toast("✅ Камера добавлена! +10 баллов")
        idleUntil(what = "new camera") { cameras().size == 8 }
        val mine = cameras().first { (it.relatedObject as Camera).id !in before }
        assertEquals("🚓 Скорость 70 км/ч", mine.title)

        // Tapping a camera opens an edit dialog titled with the camera's marker title. Saving 90
        // updates that marker's title.
        touch(mine.position)
        dialog("📷 🚓 Скорость 70 км/ч").let { it.edit("60").setText("90"); it.ok() }
        toast("✅ Камера обновлена!")
        idleUntil(what = "edited camera") { cameras().any { it.relatedObject.let { c -> c is Camera && c.id !in before && c.speedLimit == 90 } } }
        assertEquals("🚓 Скорость 90 км/ч", cameras().first { (it.relatedObject as Camera).id !in before }.title)

        // The station chip restores station markers and removes every camera marker.
        click(R.id.chip_azs)
        idleUntil(what = "stations back") { stations().isNotEmpty() && cameras().isEmpty() }
    }

    // ── 8. search ──
    @Test fun searchMarksResultsAndOpensALoneOne() {
        open()
        val status = a.findViewById<TextView>(R.id.status_text)
        click(R.id.btn_search)
        // A single match sets the status text, opens that station's sheet and centres the map on
        // it.
        dialog("🔍 Поиск АЗС").let { it.edit("Название, сеть или адрес").setText("Плехановская"); reopens { it.ok() } }
        assertEquals("✅ Найдено: 1 АЗС", status.text.toString())
        assertEquals("ул. Плехановская, 53", sheetText(R.id.sheet_address))
        assertEquals(51.6773, map.mapCenter.latitude, 1e-3)

        click(R.id.btn_search)
        dialog("🔍 Поиск АЗС").let { it.edit("Название, сеть или адрес").setText("Нет такой"); it.ok() }
        idleUntil(what = "nothing found") { status.text.toString() == "❌ Ничего не найдено" }

        // A temporary handler answers /api/v1/azs with 500 and no body (length -1), so the search
        // reports an error. finally removes the handler even if the wait fails.
        ApiStub.server!!.createContext("/api/v1/azs") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        try {
            click(R.id.btn_search)
            dialog("🔍 Поиск АЗС").let { it.edit("Название, сеть или адрес").setText("Лукойл"); it.ok() }
            idleUntil(what = "search error") { status.text.toString() == "❌ Ошибка поиска" }
        } finally { ApiStub.server!!.removeContext("/api/v1/azs") }
    }

    // ── 9. region ──
    @Test fun regionLoadsItsStationsAndKeepsMyLocation() {
        open()
        // The location fix is set before the region is chosen. Region item 1 loads two stations,
        // all with regionId 48, and the "Вы здесь" marker must stay on the map.
        grantLocation(51.66, 39.20)
        click(R.id.btn_my_location)
        click(R.id.region_button)
        dialog("🗺 Выберите регион").item(1)
        idleUntil(what = "region stations") { stations().size == 2 }
        assertTrue(stations().all { (it.relatedObject as Azs).regionId == 48 })
        assertEquals("🗺 Липецкая область", a.findViewById<TextView>(R.id.region_button).text)
        assertTrue(map.overlays.any { it is Marker && it.title == "Вы здесь" })

        // Switching to cameras within the region shows one camera.
        click(R.id.chip_dps)
        idleUntil(what = "region cameras") { cameras().size == 1 }
    }

    // ── 10. route and favourite ──
    @Test fun routeGoesToAMapsAppAndFavouriteReachesTheFavouritesTab() {
        open()
        openSheet(9)
        // Route starts an ACTION_VIEW intent whose geo: URI begins with the station's coordinates.
        click(R.id.sheet_btn_route, sheet())
        val route = shadowOf(a as Activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        assertTrue(route.data.toString().startsWith("geo:51.7098,39.1601"))

        val fav = sheet().findViewById<TextView>(R.id.sheet_btn_favorite)
        assertEquals("🤍 В избранное", fav.text)
        // The favourite button toggles its label and FavoritesStore. The cache must be loaded
        // before the favourites tab can list the station.
        fav.performClick(); looper.idle()
        assertEquals("❤️ В избранном", fav.text)
        assertEquals(setOf(9L), FavoritesStore.getAll(a))
        idleUntil(what = "station cache") { a.azsSnapshot.isNotEmpty() }
        click(R.id.nav_fav)
        assertEquals("1", a.findViewById<TextView>(R.id.fav_count).text)
        // The sheet's button still works after the tab switch; clearing the favourite drops the
        // tab's count to 0.
        fav.performClick(); looper.idle()
        assertEquals("0", a.findViewById<TextView>(R.id.fav_count).text)
    }

    // ── 11. focus from elsewhere ──
    @Test fun focusCentresTheMapAndOpensTheStationBeforeAndAfterTheViewExists() {
        // The focus intent arrives at launch, before the map view exists. The sheet must still
        // open for station 6, at zoom 15, centred on the given point.
        open(Intent(RuntimeEnvironment.getApplication(), MainMapActivity::class.java)
            .putExtra(MainMapActivity.EXTRA_FOCUS_AZS, true).putExtra(MainMapActivity.EXTRA_LAT, 51.742)
            .putExtra(MainMapActivity.EXTRA_LNG, 39.173).putExtra(MainMapActivity.EXTRA_AZS_ID, 6L))
        idleUntil(what = "focused sheet") { sheets().isNotEmpty() }
        assertEquals("Задонское ш., 12", sheetText(R.id.sheet_address))
        assertEquals(15.0, map.zoomLevelDouble, 0.01)
        assertEquals(51.742, map.mapCenter.latitude, 1e-3)

        // From the feed tab: the map is hidden, its view already there.
        idleUntil(what = "station cache") { a.azsSnapshot.isNotEmpty() }
        // From the feed tab the map fragment is hidden but its view exists; tapping a row must
        // show it, open a sheet and centre on the first cached station.
        click(R.id.nav_feed)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        idleUntil(what = "feed rows") { rv.childCount > 0 }
        val n = sheets().size
        rv.getChildAt(0).performClick(); looper.idle()
        idleUntil(what = "sheet from feed") { sheets().size > n }
        assertFalse(a.supportFragmentManager.fragments.filterIsInstance<MapFragmentSimple>().single().isHidden)
        assertEquals(a.azsSnapshot.first().lat, map.mapCenter.latitude, 1e-3)
    }
}
