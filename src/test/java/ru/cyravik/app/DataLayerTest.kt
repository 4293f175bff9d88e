/*
 * Tests HttpApi and its sibling clients end to end against the local ApiStub HTTP server: JSON
 * parsing of stations, the shape of error results, request headers, paging defaults and the
 * configured base URL. Each test first calls answer, which registers a handler for one path on the
 * shared server and records that path in scripted. The handler stores the incoming headers in
 * seen, so a test can inspect what the client sent. The @After hook removes every scripted path,
 * so the next test starts from the server's default routes.
 */
package ru.cyravik.app

import android.content.Context
import com.sun.net.httpserver.Headers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyravik.app.HttpApi.ApiResult
import ru.cyravik.stub.ApiStub
import java.net.ServerSocket

/** The rules under every job, through HttpApi against the stand-in; [answer] scripts one path of it for a test. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Robolectric's application context; HttpApi and TokenStore read and write their state through
     * it.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Paths registered by answer in this test; unscript walks it to undo them.
     */
    private val scripted = mutableListOf<String>()
    /**
     * Written on the server's handler thread before the response is sent, so it is already set
     * when the awaited client call returns.
     */
    private var seen: Headers? = null

    @Before fun start() { TestApi.start() }
    /**
     * Removing every registered context matters because the server refuses a second createContext
     * on a path that is still registered.
     */
    @After fun unscript() { scripted.forEach { ApiStub.server!!.removeContext(it) } }

    private fun answer(path: String, code: Int, body: String) {
        scripted += path
        // The handler sends the given code with the exact body length, then writes the body and
        // closes the stream.
        ApiStub.server!!.createContext(path) { ex ->
            seen = ex.requestHeaders
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    @Test
    fun stationParsing() = runBlocking {
        // The first item checks a 64-bit id (5000000001 does not fit in an Int), string and
        // comma-decimal prices, and non-numeric price values. The second checks that network_name
        // takes precedence over brand.
        answer("/api/v1/azs", 200, """{"items":[
            {"id":5000000001,"brand":"Лукойл","prices":{"92":54.3,"95":"56,70","dt":"нет","gas":true},"fuel_limit":null},
            {"id":2,"network_name":"Роснефть","brand":"Лукойл","fuel_limit":20}]}""")
        val list = (HttpApi.getAzs(51.66, 39.2, 10, 5, ctx) as ApiResult.Ok).value
        assertEquals(5000000001L, list[0].id)
        // Only "92" and "95" survive: "56,70" is read as 56.7, while the "нет" string and the
        // boolean are dropped.
        assertEquals(mapOf("92" to 54.3, "95" to 56.7), list[0].prices)
        // With no network_name in the JSON, networkName falls back to brand.
        assertEquals("Лукойл", list[0].networkName)
        assertNull(list[0].fuelLimit)
        assertEquals("Роснефть", list[1].networkName)
        assertEquals(20, list[1].fuelLimit)
    }

    @Test
    fun errorsBecomeErrWithTheirCodeAndShortMessage() = runBlocking {
        answer("/api/v1/azs/networks", 400, """{"message":"нет доступа","error":"forbidden"}""")
        // The message field becomes the text after "HTTP 400: ", and the error field is ignored
        // while message is non-empty.
        assertEquals(ApiResult.Err(400, "HTTP 400: нет доступа"), HttpApi.getNetworks(ctx))
        answer("/api/v1/regions", 502, "x".repeat(500))
        // A 500-character non-JSON body is cut to its first 120 characters.
        assertEquals(ApiResult.Err(502, "HTTP 502: " + "x".repeat(120)), HttpApi.listRegions(ctx))
        assertEquals(404, (HttpApi.getBlogPost(999_999, ctx) as ApiResult.Err).code)
        // An empty message falls back to the error field.
        assertEquals("error", HttpApi.shortBody("""{"message":"","error":"error"}"""))

        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // connection fails and the result carries code 0.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(0, (HttpApi.ioGet("http://127.0.0.1:$closed/x", ctx) as ApiResult.Err).code)
        answer("/api/v1/users/me", 200, "<html>")
        // A 200 whose body is not JSON fails in parsing and becomes code -1.
        assertEquals(-1, (HttpApi.getMe(ctx) as ApiResult.Err).code)
    }

    @Test
    fun authedBuilderHeaders() = runBlocking {
        answer("/api/v1/cameras", 200, """{"items":[]}""")
        // A blank token counts as no token, so neither the Authorization header nor X-Telegram-Id
        // is sent. X-Device-Id is sent either way.
        TokenStore.saveToken(ctx, " ")
        HttpApi.getCameras(51.66, 39.2, 10, 5, ctx)
        assertFalse(seen!!.containsKey("Authorization"))
        assertFalse(seen!!.containsKey("X-Telegram-Id"))
        assertEquals(TokenStore.getOrCreateDeviceId(ctx), seen!!.getFirst("X-Device-Id"))

        TokenStore.saveToken(ctx, "tok")
        TokenStore.saveTelegramId(ctx, 42)
        HttpApi.getCameras(51.66, 39.2, 10, 5, ctx)
        assertEquals("Bearer tok", seen!!.getFirst("Authorization"))
        assertEquals("42", seen!!.getFirst("X-Telegram-Id"))
    }

    @Test
    fun blogFeedPagingDefaults() = runBlocking {
        answer("/api/blog/posts", 200, """{"posts":[{"id":3,"title":"Т"}]}""")
        val feed = (HttpApi.getBlogPosts(context = ctx) as ApiResult.Ok).value
        assertEquals(listOf(3L), feed.posts.map { it.id })
        // With no total, page or pages in the JSON, the feed defaults to 0, 1 and 1.
        assertEquals(listOf(0, 1, 1), listOf(feed.total, feed.page, feed.pages))
    }

    @Test
    fun meReadsOnlyPositiveNotifyRegion() = runBlocking {
        // Each pair is a raw JSON value and the expected notifyRegionId: null, zero and negative
        // all give null, and only 7 is kept.
        for ((raw, want) in listOf("null" to null, "0" to null, "-3" to null, "7" to 7)) {
            answer("/api/v1/users/me", 200, """{"id":1,"name":"Я","notify_region_id":$raw}""")
            assertEquals(want, (HttpApi.getMe(ctx) as ApiResult.Ok).value.notifyRegionId)
            // The path must be unregistered before the next iteration registers it again. Clearing
            // the list stops @After from removing it a second time.
            unscript(); scripted.clear()
        }
    }

    @Test
    fun apiAddressSettingReachesEveryClient() = runBlocking {
        // HttpApi.BASE_URL comes from the cyravik.api.url system property. The calls that follow
        // use the default routes, so each client must reach the same server, and ioGet must
        // resolve the relative "/health" against that base.
        assertEquals(System.getProperty("cyravik.api.url"), HttpApi.BASE_URL)
        assertTrue(HttpApi.getAzs(51.66, 39.2, 50, 5, ctx) is ApiResult.Ok)
        assertTrue(HttpApiExt.getRoles(ctx) is HttpApiExt.Result.Ok)
        // AuthApi is initialised with the context before its first request.
        AuthApi.init(ctx)
        assertTrue(AuthApi.wantTelegramCode() is AuthApi.Result.Ok)
        assertTrue(HttpApi.ioGet("/health", ctx) is ApiResult.Ok)
    }
}
