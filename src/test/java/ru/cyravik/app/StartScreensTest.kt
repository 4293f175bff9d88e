/*
 * Drives each start-up and account screen through Robolectric against the local HTTP server at
 * TestApi.url, checking which activity each screen hands over to and what it leaves in TokenStore.
 * Screens are built to the resumed state by start and then driven with clicks. next waits through
 * idleUntil for a started activity and then takes it off the queue, so each call sees only the
 * following hand-over. texts and buttonOf walk the view tree from the decor view, while online
 * asks the server directly. Some tests change ApiStub state by resetting it, holding its monitor
 * or adding a context; only the added context is removed again.
 */
package ru.cyravik.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.cyravik.stub.ApiStub
import java.io.File
import java.net.URL
import java.time.Duration

/** Start-up and account screens (issue 5), each started as the app starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    /**
     * A getter, not a stored value, so each read fetches the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Runs before every test so each one finds the server at TestApi.url; the return value is not
     * used.
     */
    @Before
    fun api() { TestApi.start() }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned view tree is attached and can be clicked at once.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * performClick runs the click listener synchronously on the calling thread; an id missing from
     * the layout throws here.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The activity that [a] started, once it has started one. */
    private fun next(a: Activity): String? {
        // peek leaves the intent queued while waiting, and nextStartedActivity then removes it, so
        // a second next(a) waits for a further start; the result is null only for an intent
        // without a component.
        idleUntil(what = "an activity started by ${a.javaClass.simpleName}") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component?.className
    }

    /**
     * Visibility is not checked, so hidden views and EditText contents are included; the newline
     * after each TextView lets assertions span neighbouring views.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString() + "\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun screen(a: Activity) = texts(a.window.decorView)

    /**
     * Returns the first view in depth-first order whose text matches exactly; the !! fails the
     * test with a NullPointerException when no view matches.
     */
    private fun buttonOf(a: Activity, text: String): View {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(a.window.decorView)!!
    }

    /**
     * A blocking GET that bypasses the app, so the heartbeat test can see what the server itself
     * counts.
     */
    private fun online() = JSONObject(URL(TestApi.url + "/api/v1/users/online/count").readText()).getInt("online")

    private val map = MainMapActivity::class.java.name

    @Test
    fun splashRoutesBySessionAndForwardsTheMapLink() {
        // TokenStore keeps its values between route calls, so each step builds on the last: no
        // token gives Login, a token alone or a user without a role gives RoleSelection, and role
        // "taxi" gives the map.
        fun route(intent: Intent = Intent()): Intent {
            val splash = start(SplashActivity::class.java, intent)
            // 1.5 s of looper time is enough for the splash delay to fire, so the splash has
            // finished and started its next activity.
            looper.idleFor(Duration.ofMillis(1500))
            assertTrue(splash.isFinishing)
            return shadowOf(splash).nextStartedActivity
        }
        assertEquals(LoginActivity::class.java.name, route().component?.className)
        TokenStore.saveToken(app, "guest-device") // a guest: a token without user JSON, so no role yet
        assertEquals(RoleSelectionActivity::class.java.name, route().component?.className)
        TokenStore.saveUserJson(app, """{"name":"Иван"}""")
        assertEquals(RoleSelectionActivity::class.java.name, route().component?.className)
        TokenStore.saveUserJson(app, """{"name":"Иван","role":"taxi"}""")
        assertEquals(map, route().component?.className)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cyravik://map?lat=51.66&lng=39.2"))
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // The role is still set from the step above, so the link reaches the map with its action
        // and data unchanged.
        val forwarded = route(link)
        assertEquals(map, forwarded.component?.className)
        assertEquals(Intent.ACTION_VIEW, forwarded.action)
        assertEquals(link.data, forwarded.data)
    }

    @Test
    fun guestSignInSavesTheGuestSessionAndOpensTheMap() {
        val login = start(LoginActivity::class.java)
        click(login, R.id.btn_guest)
        assertEquals(map, next(login))
        assertTrue(TokenStore.isGuest(app))
        // For a guest the saved token is the device id itself.
        assertEquals(TokenStore.getOrCreateDeviceId(app), TokenStore.getToken(app))
    }

    @Test
    fun telegramSignInWithTheCodeFromTheBot() {
        val login = start(LoginActivity::class.java)
        val step1 = login.findViewById<View>(R.id.step1_buttons)
        val section = login.findViewById<View>(R.id.tg_section)
        val status = login.findViewById<TextView>(R.id.tv_status)
        val code = login.findViewById<EditText>(R.id.et_code)

        click(login, R.id.btn_telegram)
        assertEquals(View.GONE, step1.visibility)
        assertEquals(View.VISIBLE, section.visibility)
        // Back is clicked only after LoginActivity has logged the want-code registration, so that
        // logged step comes before the section is hidden.
        idleUntil(what = "want-code") { ShadowLog.getLogsForTag("LoginActivity").any { "want-code registered" in it.msg } }
        click(login, R.id.btn_back)
        assertEquals(View.VISIBLE, step1.visibility)
        assertEquals(View.GONE, section.visibility)

        click(login, R.id.btn_telegram)
        click(login, R.id.btn_get_code)
        idleUntil(what = "code sent") { status.text.startsWith("✅ Код отправлен") }
        val device = TokenStore.getOrCreateDeviceId(app)
        // The code the server issued for this device id; the !! fails when none was issued.
        val sent = ApiStub.codeFor(device)!!

        code.setText("12345")
        click(login, R.id.btn_verify)
        assertEquals("Введите все 6 цифр", code.error)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress).visibility) // nothing sent

        // Always six digits that differ from the issued code: if the server sent 000000 this uses
        // 111111, otherwise 000000.
        code.setText(if (sent == "000000") "111111" else "000000")
        click(login, R.id.btn_verify)
        idleUntil(what = "the server's error") { status.text.toString() == "❌ Неверный код" }
        assertEquals("", code.text.toString())

        code.setText(sent)
        click(login, R.id.btn_verify)
        assertEquals(RoleSelectionActivity::class.java.name, next(login)) // a new user has no role yet
        // After verification the token is the device id, not a separate value from the server.
        assertEquals(device, TokenStore.getToken(app))
        val user = JSONObject(TokenStore.getUserJson(app)!!)
        assertTrue(user.getLong("telegram_id") > 0)
        assertEquals(user.getLong("telegram_id"), TokenStore.getTelegramId(app))
        // The expected analytics line is built from the telegram_username stored in the saved user
        // JSON.
        val event = "login_telegram success=true username=${user.getString("telegram_username")}"
        assertTrue(ShadowLog.getLogsForTag("AppAnalytics").any { it.msg == event })
    }

    @Test
    fun roleSelectionSavesTheRoleOnTheServer() {
        // A signed-in user with no role, which is the state RoleSelection is shown for.
        TokenStore.saveToken(app, TokenStore.getOrCreateDeviceId(app))
        TokenStore.saveUserJson(app, """{"name":"Иван"}""")
        val ctrl = Robolectric.buildActivity(RoleSelectionActivity::class.java)
        val list = synchronized(ApiStub) { // the stand-in answers nothing while it is held
            ctrl.create().get().findViewById<LinearLayout>(R.id.roles_container)
                .also { assertEquals(7, it.childCount) } // the built-in roles, before the server answers
        }
        // Start, resume and visible run only after the monitor is released, so from here the
        // server can answer and the list gets refreshed.
        val roles = ctrl.start().resume().visible().get()
        idleUntil(what = "the server's roles") { list.getChildAt(0).findViewById<TextView>(R.id.role_label).text == "Автомобилист" }
        // single fails the test when zero rows or more than one row carry this label.
        val trucker = (0 until list.childCount).map(list::getChildAt)
            .single { it.findViewById<TextView>(R.id.role_label).text == "Дальнобойщик" }
        trucker.performClick()
        assertEquals(map, next(roles))
        assertEquals("✅ Роль: Дальнобойщик (+5 баллов)", ShadowToast.getTextOfLatestToast())
        var user = JSONObject(TokenStore.getUserJson(app)!!)
        assertEquals("trucker", user.getString("role"))
        assertEquals(5, user.getInt("points"))

        // Skip replaces the trucker values checked above: the saved user should end with role car
        // and 10 points.
        val skip = start(RoleSelectionActivity::class.java)
        click(skip, R.id.btn_skip)
        assertEquals(map, next(skip))
        user = JSONObject(TokenStore.getUserJson(app)!!)
        assertEquals("car", user.getString("role"))
        assertEquals(10, user.getInt("points"))

        val back = start(RoleSelectionActivity::class.java)
        // Going back signs the user out: the token and the user JSON are both cleared, and the
        // next screen is Login.
        back.onBackPressed()
        assertEquals(LoginActivity::class.java.name, next(back))
        assertNull(TokenStore.getToken(app))
        assertNull(TokenStore.getUserJson(app))
    }

    @Test
    fun homeShowsTheUserCardsAndOnlineCountAndSendsTheHeartbeat() {
        TokenStore.saveUserJson(app, """{"name":"Иван","telegram_username":"ivan"}""")
        val home = start(HomeActivity::class.java)
        assertEquals("Привет, Иван 👋", home.findViewById<TextView>(R.id.tv_greeting).text.toString())
        val cards = home.findViewById<LinearLayout>(R.id.cards_container)
        // The cards appear only after the screen has loaded them, so the test waits for exactly
        // three.
        idleUntil(what = "the cards") { cards.childCount == 3 }
        // The regex rejects 0 and leading zeros, so at least one driver must be counted as online.
        assertTrue(Regex("Онлайн: [1-9]\\d* водителей").matches(home.findViewById<TextView>(R.id.tv_online_count).text))
        assertEquals("АЗС с топливом", cards.getChildAt(0).findViewById<TextView>(R.id.card_title).text.toString())

        cards.getChildAt(0).performClick()
        assertEquals(map, next(home))
        cards.getChildAt(1).performClick()
        assertEquals("События — после Недели 2", ShadowToast.getTextOfLatestToast())
        click(home, R.id.btn_activity_panel)
        assertEquals(ActivityStatsActivity::class.java.name, next(home))
        // next consumes each started intent, so every iteration checks only the click it has just
        // made.
        for (id in listOf(R.id.btn_open_map, R.id.nav_map, R.id.nav_profile)) {
            click(home, id)
            assertEquals(map, next(home))
        }
        click(home, R.id.nav_fav)
        assertEquals("Избранное — скоро", ShadowToast.getTextOfLatestToast())

        ApiStub.reset() // nobody online until the heartbeat
        assertEquals(0, online())
        // Moves the looper clock 60 s ahead so the periodic heartbeat falls due; the wait then
        // polls the server until it counts this device.
        looper.idleFor(Duration.ofSeconds(60))
        idleUntil(what = "the heartbeat") { online() == 1 }
    }

    @Test
    fun activityStatsShowTheServerMetricsOrKeepTheDashes() {
        val stats = start(ActivityStatsActivity::class.java)
        val value = { id: Int -> stats.findViewById<TextView>(id).text.toString() }
        // Each stat shows a dash until data arrives, so a change in the online value marks the
        // screen as loaded.
        idleUntil(what = "the stats") { value(R.id.stat_online) != "—" }
        // Reads the same metrics straight from the server and compares them with each field, using
        // the key as the failure message; this assumes the values do not change between the two
        // reads.
        val s = JSONObject(URL(TestApi.url + "/api/v1/activity/stats").readText())
        mapOf(R.id.stat_online to "online", R.id.stat_azs to "azs_updated_hour", R.id.stat_messages to "messages_day",
            R.id.stat_cargo to "new_cargo_day", R.id.stat_events to "road_events", R.id.stat_confirms to "confirmations_day")
            .forEach { (id, key) -> assertEquals(key, s.getInt(key).toString(), value(id)) }

        // This handler answers 503 with no body (length -1), so the toast ends with "HTTP 503: "
        // and nothing after it. The finally removes the handler again.
        ApiStub.server!!.createContext("/api/v1/activity/stats") { ex -> ex.sendResponseHeaders(503, -1); ex.close() }
        try {
            val failed = start(ActivityStatsActivity::class.java)
            idleUntil(what = "the error toast") { ShadowToast.getTextOfLatestToast() == "Ошибка: HTTP 503: " }
            assertEquals("—", failed.findViewById<TextView>(R.id.stat_online).text.toString())
        } finally {
            ApiStub.server!!.removeContext("/api/v1/activity/stats")
        }
    }

    @Test
    fun diagnosticsRunTheFiveChecksAndReportTheTileServerOffline() {
        val diag = start(DiagnosticActivity::class.java)
        // This wait uses an explicit 30_000 limit because all five checks must finish before the
        // line starting with "=== " appears.
        idleUntil(30_000, "the checks") { "=== " in screen(diag) }
        val log = screen(diag)
        assertTrue(log, "[1/5] Сервер ${TestApi.url} ...\n  ✅ HTTP 200" in log)
        assertTrue(log, "[2/5] API АЗС ...\n  ✅ HTTP 200, JSON корректный" in log)
        assertTrue(log, "[3/5] osmdroid ...\n  ✅ UserAgent" in log)
        assertTrue(log, "⚠️ Нет токена (гость)" in log)
        assertTrue(log, "[5/5] OSM тайлы ...\n  ❌ Недоступны" in log)
        assertTrue(log, "=== ОШИБОК: 1 ===" in log)
        // Advances 3 s of looper time to show that no automatic hand-over to another screen
        // happens.
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(diag).peekNextStartedActivity()) // a failed check keeps the screen
        buttonOf(diag, "Открыть карту →").performClick()
        assertEquals(map, next(diag))
    }

    @Test
    fun crashIsWrittenHandedOnAndShownByTheViewer() {
        // The viewer is checked empty first, so the crash found later must come from this test.
        assertTrue(screen(start(CrashViewerActivity::class.java)).contains("Крашей не найдено"))

        val handedOn = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the default handler so the test can see what the crash reporter passes on; the
        // finally puts the previous handler back even if a step throws.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        // a failed host lookup in the cause chain still leaves the whole trace in the file
        val boom = IllegalStateException("boom on purpose", java.net.UnknownHostException("api.example"))
        try {
            start(SplashActivity::class.java) // installs the crash reporter
            // join waits for the worker thread, so the reporter and the handler have both run
            // before the asserts.
            Thread({ throw boom }, "worker-7").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Exactly one throwable, the same instance, was passed on after the file was written.
        assertEquals(listOf<Throwable>(boom), handedOn)
        val file = File(app.getExternalFilesDir(null), "crashes/last_crash.txt")
        assertTrue(file.readText().contains("Поток: worker-7"))

        val viewer = start(CrashViewerActivity::class.java)
        assertTrue(screen(viewer).contains("java.lang.IllegalStateException: boom on purpose"))
        assertTrue(screen(viewer).contains("Caused by: java.net.UnknownHostException: api.example"))
        buttonOf(viewer, "Продолжить →").performClick()
        // With no session saved, Continue leads to Login.
        assertEquals(LoginActivity::class.java.name, next(viewer))
    }
}
