/*
 * Drives MainMapActivity through Robolectric against the ApiStub server and checks the bottom
 * navigation, the station cache, the heartbeat, deep links and focus intents, and the feed,
 * favourites, community and profile tabs. setUp resets the server and signs in a seeded driver by
 * writing the device id and token into the prefs the app reads. Tests either use the server's
 * default data or replace one path with script, which records each request's query string. The
 * MainMapActivity extensions (loaded, tab, shown, label) press navigation items and wait, via
 * idleUntil, for the main looper to settle. The api helper reads and changes server state
 * directly, bypassing the app.
 */
package ru.cyravik.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.cyravik.stub.ApiStub

/** The main screen (issue 6): its five tabs, station cache, heartbeat, deep links and each tab's job, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each use fetches the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver = "stub-driver-2" // seeded user: Алексей, @alexey_trucker, Дальнобойщик, 85 points

    @Before
    fun setUp() {
        TestApi.start()
        // Clears server state that earlier tests changed, such as favourites, avatars and region
        // choices.
        ApiStub.reset()
        signIn(driver)
    }

    private val scripted = mutableListOf<String>()
    @After fun unscript() { scripted.forEach { ApiStub.server!!.removeContext(it) } }

    /** Answers [path] on the stand-in's server with [code] and [body] instead; returns the queries it gets. */
    private fun script(path: String, code: Int, body: String): List<String> {
        // Requests arrive on the server's threads while the test reads the list, hence the
        // synchronized wrapper.
        val queries = Collections.synchronizedList(mutableListOf<String>())
        scripted += path
        ApiStub.server!!.createContext(path) { ex ->
            queries += ex.requestURI.rawQuery.orEmpty()
            ex.sendResponseHeaders(code, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        return queries
    }

    private fun signIn(device: String) {
        // Writes the device id straight into the app's prefs file and uses the same string as the
        // bearer token, so requests from the app and from api identify the same user.
        app.getSharedPreferences("cyravik_prefs", 0).edit().putString("device_id", device).commit()
        TokenStore.saveToken(app, device)
    }

    /**
     * setup() runs the activity through create, start and resume, so its fragments and views exist
     * when this returns.
     */
    private fun start(intent: Intent? = null): ActivityController<MainMapActivity> =
        Robolectric.buildActivity(MainMapActivity::class.java, intent).setup()

    /**
     * The station cache counts as loaded once azsSnapshot is non-empty.
     */
    private fun MainMapActivity.loaded() = apply { idleUntil(what = "station cache") { azsSnapshot.isNotEmpty() } }
    private fun MainMapActivity.tab(id: Int) = apply { findViewById<View>(id).performClick(); idleUntil { true } }
    /**
     * single() also asserts that exactly one fragment is visible; two visible fragments, or none,
     * fail here.
     */
    private fun MainMapActivity.shown(): Fragment = supportFragmentManager.fragments.single { !it.isHidden }
    /**
     * The label is the second child of each navigation item; its text colour marks the active tab.
     */
    private fun MainMapActivity.label(id: Int) = findViewById<LinearLayout>(id).getChildAt(1) as TextView
    private fun color(res: Int) = ContextCompat.getColor(app, res)
    /**
     * A detached RecyclerView creates no view holders until it is measured and laid out; the
     * 1080×4000 bounds are large enough to bind the rows the tests read.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1080, 4000); return findViewHolderForAdapterPosition(i)!!.itemView }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Writes a black RGB PNG of the given size, overwriting the same cache file on each call.
     */
    private fun picture(w: Int, h: Int) = File(app.cacheDir, "picture.png").also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Calls [path] on the stand-in as the signed-in device. */
    private fun api(path: String, method: String = "GET"): String =
        (URL(TestApi.url + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("X-Device-Id", driver)
            inputStream.use { it.readBytes().decodeToString() }
        }

    @Test
    fun tabsShowTheirFragmentColourTheActiveOneKeepStateAndSurviveRecreation() {
        val c = start()
        var a = c.get()
        assertTrue(a.shown() is MapFragmentSimple)
        val tabs = listOf(R.id.nav_feed to FeedFragment::class, R.id.nav_fav to FavoritesFragment::class,
            R.id.nav_community to CommunityFragment::class, R.id.nav_profile to ProfileFragment::class, R.id.nav_map to MapFragmentSimple::class)
        // For each tab, the clicked one must show its fragment class and have the active colour,
        // while all four others have the inactive colour.
        for ((id, cls) in tabs) {
            assertTrue(cls.isInstance(a.tab(id).shown()))
            tabs.forEach { (other, _) -> assertEquals(color(if (other == id) R.color.navIconActive else R.color.navIconInactive), a.label(other).currentTextColor) }
        }
        // Coming back shows the same fragment with the same view.
        val feed = a.tab(R.id.nav_feed).shown()
        val feedView = feed.requireView()
        // The same fragment instance and the same view after leaving and returning show that tabs
        // are hidden and shown, not replaced.
        assertTrue(a.tab(R.id.nav_profile).tab(R.id.nav_feed).shown() === feed && feed.view === feedView)

        a.tab(R.id.nav_profile)
        // After recreation the profile tab is still selected and there are still five fragments,
        // so restored fragments are reused rather than added again.
        c.recreate()
        a = c.get()
        assertTrue(a.shown() is ProfileFragment)
        assertEquals(color(R.color.navIconActive), a.label(R.id.nav_profile).currentTextColor)
        assertEquals(5, a.supportFragmentManager.fragments.size)
        assertTrue(a.tab(R.id.nav_feed).shown() is FeedFragment)
        assertEquals(5, a.supportFragmentManager.fragments.size)
    }

    @Test
    fun stationCacheLoadsOnceAroundTheDefaultCentreAndTheHeartbeatRunsEveryMinuteUntilDestroyed() {
        val loads = script("/api/v1/azs", 200, """{"items":[{"id":7,"brand":"Лукойл","lat":51.6,"lng":39.2,"status":"full"}]}""")
        val beats = script("/api/v1/users/me/heartbeat", 200, """{"ok":true}""")
        val c = start()
        c.get().loaded()
        assertEquals(listOf(7L), c.get().azsSnapshot.map { it.id })
        // The cache is loaded once, with this exact query: a radius of 280 km and a limit of 2000
        // around the default centre.
        assertEquals(1, loads.count { it == "lat=51.6605&lng=39.2005&radius_km=280&limit=2000" })
        // The first heartbeat goes out on start. Each further 60 seconds of main-looper time adds
        // one more, for a count of 3 after two minutes.
        idleUntil(what = "first ping") { beats.size == 1 }
        for (n in 2..3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            idleUntil(what = "ping $n") { beats.size == n }
        }
        c.pause().stop().destroy()
        // Five more minutes of looper time plus a short real sleep give any late background
        // request time to arrive. The count must stay at 3, and the cache must not have loaded
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        Thread.sleep(300)
        assertEquals(3, beats.size)
        assertEquals(1, loads.count { it.endsWith("limit=2000") })
    }

    @Test
    fun deepLinkAndFeedIntentCentreTheMapTabAndOpenTheStationButALinkWithoutCoordinatesIsIgnored() {
        val c = start()
        val a = c.get().loaded().tab(R.id.nav_feed)
        fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("cyravik://map?$query"))
        fun centre() = a.findViewById<MapView>(R.id.map_view).mapCenter.let { it.latitude to it.longitude }
        // A map link without lat and lng is ignored, so the feed tab stays selected.
        c.newIntent(link("name=Где-то"))
        assertTrue(a.tab(R.id.nav_feed).shown() is FeedFragment)

        // A link with coordinates switches to the map tab, marks it active and centres the map
        // within 1e-4 degrees.
        c.newIntent(link("lat=51.7034&lng=39.1816&name=АЗС"))
        idleUntil { true }
        assertTrue(a.shown() is MapFragmentSimple)
        assertEquals(color(R.color.navIconActive), a.label(R.id.nav_map).currentTextColor)
        assertEquals(51.7034, centre().first, 1e-4)
        assertEquals(39.1816, centre().second, 1e-4)

        a.tab(R.id.nav_fav)
        // A focus intent received while on the favourites tab switches to the map, centres it and
        // opens the sheet for station 3, whose address must match the cached station.
        c.newIntent(Intent().putExtra(MainMapActivity.EXTRA_FOCUS_AZS, true).putExtra(MainMapActivity.EXTRA_LAT, 51.6773)
            .putExtra(MainMapActivity.EXTRA_LNG, 39.2155).putExtra(MainMapActivity.EXTRA_AZS_ID, 3L))
        idleUntil(what = "station sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(a.shown() is MapFragmentSimple)
        assertEquals(51.6773, centre().first, 1e-4)
        assertEquals(a.azsSnapshot.first { it.id == 3L }.address, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.sheet_address).text.toString())
    }

    @Test
    fun feedTabListsTheCachedStationsWithPricesAndStatusAndATapShowsTheMap() {
        val a = start().get().loaded()
        val list = a.tab(R.id.nav_feed).shown().requireView().findViewById<RecyclerView>(R.id.recycler)
        assertEquals(a.azsSnapshot.size, list.adapter!!.itemCount)
        val first = a.azsSnapshot.first()
        assertEquals(1L, first.id) // nearest to the default centre: Нефтьмаркет №12, full
        val row = list.row(0)
        assertEquals("Нефтьмаркет", row.text(R.id.title))
        // Each price is shown with two decimals and the ₽ sign, and the fuels are joined by " · ".
        assertEquals("АИ-92 52.40 ₽ · АИ-95 57.10 ₽ · ДТ 64.30 ₽", row.text(R.id.prices))
        // The status dot is a GradientDrawable tinted with the colour for the station's status.
        assertEquals(color(R.color.status_full), (row.findViewById<View>(R.id.status_dot).background as GradientDrawable).color!!.defaultColor)

        row.findViewById<View>(R.id.item_root).performClick()
        idleUntil { true }
        assertTrue(a.shown() is MapFragmentSimple)
        assertEquals(color(R.color.navIconActive), a.label(R.id.nav_map).currentTextColor)
    }

    @Test
    fun feedTabLoadsItselfWhenTheCacheIsEmptyAndShowsTheLoadError() {
        // The ApiStub server answers every station load with 503, so the cache stays empty.
        val loads = script("/api/v1/azs", 503, """{"error":"Сервер перегружен"}""")
        val a = start().get()
        idleUntil(what = "cache load") { loads.isNotEmpty() }
        a.tab(R.id.nav_feed)
        // With no message field, the error field supplies the toast text after "HTTP 503: ".
        idleUntil(what = "error") { ShadowToast.getTextOfLatestToast() == "HTTP 503: Сервер перегружен" }
        // The feed tab issues its own load, distinguished by limit=564, separate from the cache's
        // limit=2000 query.
        assertTrue(loads.any { it.endsWith("limit=564") })
    }

    @Test
    fun favouritesTabListsTheUsersCachedFavouritesAndRefreshesWhenTheyChange() {
        // The favourites are added on the server before start, so the app must pull them in; the
        // test waits until FavoritesStore holds both ids.
        api("/api/v1/favorites/1", "POST")
        api("/api/v1/favorites/3", "POST")
        val a = start().get().loaded()
        idleUntil(what = "favourites sync") { FavoritesStore.getAll(a) == setOf(1L, 3L) }
        val view = a.tab(R.id.nav_fav).shown().requireView()
        val list = view.findViewById<RecyclerView>(R.id.fav_recycler)
        assertEquals("2", view.text(R.id.fav_count))
        // Rows show the cached stations' networkName values in the order 1, 3.
        assertEquals(listOf(1L, 3L).map { id -> a.azsSnapshot.first { it.id == id }.networkName }, (0..1).map { list.row(it).text(R.id.title) })

        // Toggling 1 removes it; the test polls the server until its list holds one id. The count
        // text then updates without re-selecting the tab.
        FavoritesStore.toggle(a, 1L)
        idleUntil(what = "removal sent") { JSONObject(api("/api/v1/favorites")).getJSONArray("azs_ids").length() == 1 }
        assertEquals("1", view.text(R.id.fav_count))
        list.row(0).performClick()
        idleUntil { true }
        assertTrue(a.shown() is MapFragmentSimple)

        // Removing the last favourite shows the empty view and hides the list.
        FavoritesStore.toggle(a, 3L)
        a.tab(R.id.nav_fav)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.fav_empty).visibility)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun communityTabOpensChatsAndTheBlogOnTheBackStackAndTheOtherCardsShowTheirNotice() {
        val a = start().get().tab(R.id.nav_community)
        val community = a.shown()
        // The chats and blog cards each push a screen into fragment_container with one back-stack
        // entry. Pressing back must restore the same community fragment instance.
        for ((card, screen) in listOf(R.id.card_chats to ChatFragment::class, R.id.card_blogs to BlogListFragment::class)) {
            community.requireView().findViewById<View>(card).performClick()
            idleUntil { true }
            assertTrue(screen.isInstance(a.supportFragmentManager.findFragmentById(R.id.fragment_container)))
            assertEquals(1, a.supportFragmentManager.backStackEntryCount)
            a.onBackPressed()
            idleUntil { true }
            assertTrue(a.shown() === community)
        }
        // The other four cards only show a toast with this exact text.
        for ((card, notice) in listOf(R.id.card_news to "📢 Народные новости — скоро!", R.id.card_loads to "🚛 Попутные грузы — скоро!",
                R.id.card_sos to "🚨 SOS — скоро!", R.id.card_rating to "🏆 Рейтинг — скоро!")) {
            community.requireView().findViewById<View>(card).performClick()
            assertEquals(notice, ShadowToast.getTextOfLatestToast())
        }
        // A tab change while the blog is open drops the back stack and shows that tab.
        community.requireView().findViewById<View>(R.id.card_blogs).performClick()
        idleUntil { true }
        assertTrue(a.tab(R.id.nav_profile).shown() is ProfileFragment)
        // Switching tabs empties the back stack. Cycling through all tabs afterwards still leaves
        // exactly five fragments.
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertEquals(5, a.tab(R.id.nav_community).tab(R.id.nav_feed).tab(R.id.nav_fav).tab(R.id.nav_map).supportFragmentManager.fragments.size)
    }

    @Test
    fun profileTabShowsTheUserUploadsAnAvatarSavesTheRegionOpensStatsAndLogsOut() {
        val a = start().get()
        val v = a.tab(R.id.nav_profile).shown().requireView()
        // The profile loads asynchronously; the seeded user's name, username, role and points
        // appear once it arrives.
        idleUntil(what = "profile") { v.text(R.id.name) == "Алексей" }
        assertEquals("@alexey_trucker", v.text(R.id.username))
        assertEquals("Дальнобойщик", v.text(R.id.role_name))
        assertEquals("85", v.text(R.id.points_value))

        // A 1600×1200 picture is uploaded scaled to 800×600, as JPEG.
        v.findViewById<ImageView>(R.id.avatar).performClick()
        // Tapping the avatar starts an ACTION_GET_CONTENT pick for result; the test answers with a
        // file URI for the picture.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(1600, 1200))))
        idleUntil(what = "avatar upload") { ShadowToast.getTextOfLatestToast() == "✅ Аватарка обновлена!" }
        // The uploaded image is checked on the server: photo_url is read from the profile and
        // downloaded.
        val photo = JSONObject(api("/api/v1/users/me")).getString("photo_url")
        val uploaded = ImageIO.read(URL(photo))
        assertEquals(800 to 600, uploaded.width to uploaded.height)

        // The region row opens a dialog with a search EditText and a ListView; find walks the view
        // tree depth-first and returns the first view of the class.
        v.findViewById<View>(R.id.notify_region_row).performClick()
        idleUntil(what = "region list") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        fun <T : View> find(root: View, cls: Class<T>): T? = if (cls.isInstance(root)) cls.cast(root)
            else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }
        val regions = find(dialog.window!!.decorView, ListView::class.java)!!
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("лип")
        // Typing "лип" narrows the list to one region. Picking it stores notify_region_id 48 on
        // the server and logs a choose_region line under the AppAnalytics tag.
        idleUntil(what = "search") { regions.adapter.count == 1 }
        shadowOf(regions).performItemClick(0)
        idleUntil(what = "region saved") { v.text(R.id.notify_region_value) == "Липецкая область" }
        assertEquals(48, JSONObject(api("/api/v1/users/me")).getInt("notify_region_id"))
        assertTrue(ShadowLog.getLogsForTag("AppAnalytics").any { it.msg.startsWith("choose_region id=48") })

        v.findViewById<View>(R.id.btn_activity_stats).performClick()
        assertEquals(ActivityStatsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Logging out starts LoginActivity, finishes this activity and leaves no stored token.
        v.findViewById<View>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing && TokenStore.getToken(a) == null)
    }

    @Test
    fun profileLeftWhileItLoadsOrUploadsShowsNothingLateAndLoadsAgainOnReturn() {
        // Uploading first gives the profile a photo to load, so the loads checked below include
        // the image.
        runBlocking { HttpApi.uploadAvatar(picture(8, 8).readBytes(), "a.png", app) } // the user has a photo
        val c = start()
        val a = c.get()
        // the blog replaces the hidden profile (kept on the back stack) while its request is out
        held("/api/v1/users/me", CountDownLatch(1), { it.path == "/api/v1/users/me" }) {
            a.tab(R.id.nav_profile).tab(R.id.nav_community).shown().requireView().findViewById<View>(R.id.card_blogs).performClick()
            idleUntil { true }
        }
        settle()
        a.onBackPressed()
        // After back, the kept ProfileFragment must load again and show the name.
        val profile = a.supportFragmentManager.fragments.first { it is ProfileFragment }
        idleUntil(what = "profile again") { profile.view?.text(R.id.name) == "Алексей" }

        // the screen closes while an avatar upload is out
        val v = a.tab(R.id.nav_profile).shown().requireView()
        held("/api/v1/users/me/avatar", CountDownLatch(1)) {
            v.findViewById<ImageView>(R.id.avatar).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(100, 100))))
            // The activity is destroyed while the avatar upload is held. No assertion follows
            // settle, so the test fails only if a late result throws.
            c.pause().stop().destroy()
        }
        settle()
    }

    @Test
    fun profileShowsTheGuestViewWhenTheApiRefusesAndTheErrorOfAFailedUpload() {
        // A blank device id and no token: the stand-in can't tell who asks and answers 401.
        app.getSharedPreferences("cyravik_prefs", 0).edit().putString("device_id", "").remove("auth_token").commit()
        val a = start().get()
        val v = a.tab(R.id.nav_profile).shown().requireView()
        // A 401 from the server leads to the guest view: a fixed name and subtitle, and 0 points.
        idleUntil(what = "guest view") { v.text(R.id.name) == "Автопоиск" }
        assertEquals("Гость · без регистрации", v.text(R.id.username))
        assertEquals("0", v.text(R.id.points_value))

        v.findViewById<ImageView>(R.id.avatar).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(100, 100))))
        // The failed upload's toast carries the server's 401 message after the "HTTP 401: "
        // prefix.
        idleUntil(what = "upload error") { ShadowToast.getTextOfLatestToast() == "❌ Ошибка: HTTP 401: Нет X-Device-Id" }
    }
}
