/*
 * Exercises the chat room list and the chat room under Robolectric, against the HTTP server that
 * TestApi and ApiStub provide. The UI side opens MainMapActivity or ChatRoomActivity and reads
 * rendered rows. The server side is driven directly by call, get, post and say, which send OkHttp
 * requests with an X-Device-Id header, so a test can speak as another driver or a moderator while
 * the app speaks as this device's id. Results that depend on network answers are awaited through
 * idleUntil, and the main looper's clock is advanced with idle or idleFor so delayed polls run.
 */
package ru.cyravik.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.cyravik.stub.ApiStub
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Issue 8: the room list and the chat room against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls TokenStore.getOrCreateDeviceId; helpers pass this id as
     * X-Device-Id to act as the same device the app uses.
     */
    private val me get() = TokenStore.getOrCreateDeviceId(app)
    private val driver = "stub-driver-2" // Алексей, the author of message 2 in room 1

    @Before
    fun setUp() {
        // Runs before every test; the tests' fixed counts, such as room 1 holding 2 messages when
        // sending starts, assume ApiStub.reset has just run.
        TestApi.start()
        ApiStub.reset()
        // Evaluated only for its side effect of creating the id.
        me // the device id exists before the chat opens, as after the app's start
    }

    @Test
    fun roomList() {
        val host = openChats()
        val list = host.findViewById<RecyclerView>(R.id.chat_recycler)
        // Any child means the first answer has been bound; the row checks below read only views
        // laid out on screen.
        idleUntil(what = "rooms") { list.childCount > 0 }

        val chips = host.findViewById<LinearLayout>(R.id.region_chips)
        // With several regions the first chip is "Все", followed by one chip per region.
        assertEquals(listOf("Все", "Воронежская область", "Липецкая область", "Белгородская область"), chips(host))
        // Headers keep their text, and rooms read "name · count"; "Белгород: трасса" has no suffix
        // because its count view is not visible.
        assertEquals(listOf("⛽ Общее", "Общий чат водителей · 2", "📍 Воронежская область", "Воронеж: АЗС и очереди · 2",
            "Воронеж: дороги и камеры · 1", "📍 Липецкая область", "Липецк: АЗС · 1", "📍 Белгородская область", "Белгород: трасса"),
            rows(list))
        // Row 0 is a header, so row 1 is the first room; its time must look like two digits, a
        // colon and two digits.
        assertTrue(room(list, 1).findViewById<TextView>(R.id.room_time).text.matches(Regex("\\d\\d:\\d\\d")))

        // a tap on Воронеж, then on Липецк before Воронеж's rooms arrive: Воронеж's late answer is dropped
        held("/api/v1/chat/rooms", CountDownLatch(1), { "region_id=36" in it.query.orEmpty() }) {
            // The two taps come back to back while the rooms request matched by the region_id
            // query is held, so the second chip's answer arrives first.
            chips.getChildAt(1).performClick()
            chips.getChildAt(2).performClick()
            idleUntil(what = "region filter") { rows(list) == listOf("📍 Липецкая область", "Липецк: АЗС · 1") }
        }
        // After the held block returns, the assertion below checks that the earlier tap's answer
        // did not replace the second chip's rows.
        settle()
        assertEquals(listOf("📍 Липецкая область", "Липецк: АЗС · 1"), rows(list))

        // pull to refresh picks up a new message
        say(driver, 4, "95-й кончился")
        // A message posted to room 4 as another driver should move the shown count for "Липецк:
        // АЗС" from 1 to 2 once the refresh listener runs.
        pullDown(host.findViewById(R.id.chat_swipe_refresh))
        idleUntil(what = "refresh") { rows(list) == listOf("📍 Липецкая область", "Липецк: АЗС · 2") }

        // In the filtered list, row 0 is the region header and row 1 is room 4.
        room(list, 1).performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, started.component?.className)
        // The extras carry the room's id and name; openRoom builds its intent with the same two
        // keys.
        assertEquals(4L, started.getLongExtra("room_id", 0))
        assertEquals("Липецк: АЗС", started.getStringExtra("room_name"))

        host.findViewById<View>(R.id.chat_back_btn).performClick()
        idle()
        // After back, the room list view is gone and the community tab's chats card is shown
        // again.
        assertEquals(null, host.findViewById<View>(R.id.chat_recycler))
        assertTrue(host.findViewById<View>(R.id.card_chats).isShown)
    }

    @Test
    fun roomListAnswers() {
        // a lone region has no "Все" chip and is selected by itself
        scripted("/api/v1/chat/regions", 200, """{"regions":[{"id":48,"name":"Липецкая область"}]}""") {
            val host = openChats()
            val list = host.findViewById<RecyclerView>(R.id.chat_recycler)
            idleUntil(what = "rooms of the region") { rows(list) == listOf("📍 Липецкая область", "Липецк: АЗС · 1") }
            // A single region yields a single chip with no "Все" entry.
            assertEquals(listOf("Липецкая область"), chips(host))
            // The lone chip is drawn in the selected colour without a tap.
            assertEquals(0xFF22C55E.toInt(), (host.findViewById<LinearLayout>(R.id.region_chips).getChildAt(0) as TextView).currentTextColor)
        }
        scripted("/api/v1/chat/rooms", 200, """{"groups":[]}""") {
            // An answer with no groups shows the empty-region text in the error view, not a list.
            val error = openChats().findViewById<TextView>(R.id.chat_error)
            idleUntil(what = "empty text") { error.visibility == View.VISIBLE }
            assertEquals("Нет чатов в этом регионе", error.text)
        }
        scripted("/api/v1/chat/rooms", 503, """{"error":"Сервер занят"}""") {
            val error = openChats().findViewById<TextView>(R.id.chat_error)
            idleUntil(what = "error text") { error.visibility == View.VISIBLE }
            // The message joins the HTTP code with the body's error field.
            assertEquals("Ошибка: HTTP 503: Сервер занят", error.text)
        }
    }

    @Test
    fun readingRoom() {
        // 52 messages in room 2: the last 50 are shown, oldest first
        for (i in 1..50) say(driver, 2, "Сообщение $i")
        // Room 2 now holds its 2 earlier messages plus the 50 new ones, so the 2 older ones fall
        // outside the last 50.
        val a = openRoom(2)
        val list = a.findViewById<RecyclerView>(R.id.chat_messages_recycler)
        assertEquals(50, list.adapter!!.itemCount)
        // texts reads only laid-out rows, so the last one being "Сообщение 50" shows the list is
        // scrolled to the bottom.
        assertEquals("Сообщение 50", texts(list).last())
        // Texts without the numbered prefix sort as 0, so equality with the sorted copy proves the
        // visible rows run in ascending message order.
        assertEquals(texts(list).sortedBy { it.removePrefix("Сообщение ").toIntOrNull() ?: 0 }, texts(list))
        // the room is marked read up to the last message
        idleUntil(what = "read mark") { unread(2) == 0 }

        say("stub-driver-3", 2, "Очередь рассосалась")
        // Moving the main looper's clock forward 3 s lets a delayed poll run, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        idleUntil(what = "poll") { texts(list).lastOrNull() == "Очередь рассосалась" }
        // The poll brings in the other driver's message together with its author's name.
        assertEquals("Дмитрий", msg<TextView>(list, -1, R.id.msg_user_name).text)
        idleUntil(what = "read mark after poll") { unread(2) == 0 }
    }

    @Test
    fun sending() {
        val a = openRoom(1)
        val list = a.findViewById<RecyclerView>(R.id.chat_messages_recycler)
        val input = a.findViewById<EditText>(R.id.chat_input)
        val send = a.findViewById<View>(R.id.chat_send_btn)

        input.setText("   ")
        // Blank input is not posted, so the server's count for room 1 stays at 2.
        send.performClick()
        idle()
        assertEquals(2, count(1))

        input.setText("Еду на юг")
        send.performClick()
        idleUntil(what = "own message") { texts(list).lastOrNull() == "Еду на юг" }
        // The author name is hidden on rows the app recognises as this device's own.
        idleUntil(what = "own row") { msg<View>(list, -1, R.id.msg_user_name).visibility == View.GONE }
        val own = list.getChildAt(list.childCount - 1)
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.msg_checkmark).visibility)
        // Own messages use bubble_own, while row 0, a message from someone else, uses
        // bubble_other.
        assertEquals(R.drawable.bubble_own, shadowOf(own.findViewById<View>(R.id.msg_bubble).background).createdFromResId)
        assertEquals(R.drawable.bubble_other, shadowOf(list.getChildAt(0).findViewById<View>(R.id.msg_bubble).background).createdFromResId)

        // a photo: picked, uploaded, then posted with its photo_url
        val bytes = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://ru.cyravik.test/photo/1")
        // Makes the content resolver return the PNG bytes when the app opens this uri.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        a.findViewById<View>(R.id.chat_attach_btn).performClick()
        // The attach button starts a picker for a result; feeding that intent back with RESULT_OK
        // and the uri emulates a user picking the photo.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chat_photo_preview_container).visibility)
        send.performClick()
        // 2 earlier messages plus the text and the photo message make 4, both on the server and in
        // the adapter.
        idleUntil(what = "photo message") { count(1) == 4 && list.adapter!!.itemCount == 4 }
        assertEquals(View.VISIBLE, msg<View>(list, -1, R.id.msg_photo).visibility)
        // Index 3 is the fourth message, the photo post, and its photo_url is read as this device.
        val photoUrl = get(me, "/api/v1/chat/rooms/1/messages").second.getJSONArray("messages").getJSONObject(3).getString("photo_url")
        // Fetching photo_url must return the exact bytes that were picked.
        assertArrayEquals(bytes, OkHttpClient().newCall(Request.Builder().url(photoUrl).build()).execute().body!!.bytes())
        assertEquals(View.GONE, a.findViewById<View>(R.id.chat_photo_preview_container).visibility)

        // a reply: swipe Алексей's message (row 1, scrolled fully into view: the photo row may have pushed it up), then send
        list.scrollToPosition(1)
        idleUntil(what = "Алексей's row") {
            // Each check advances the clock by 20 ms so the scroll and layout can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            list.findViewHolderForAdapterPosition(1)?.itemView?.let { it.top >= 0 } == true
        }
        // Swiping another user's message opens the reply bar with its author.
        swipeRight(list, list.findViewHolderForAdapterPosition(1)!!.itemView)
        assertEquals("Алексей", a.findViewById<TextView>(R.id.chat_reply_user).text)
        input.setText("Счастливо")
        send.performClick()
        idleUntil(what = "reply") { texts(list).lastOrNull() == "Счастливо" }
        assertEquals(View.VISIBLE, msg<View>(list, -1, R.id.msg_reply_container).visibility)
        assertEquals("Алексей", msg<TextView>(list, -1, R.id.msg_reply_user).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.chat_reply_bar).visibility)

        // muted by a moderator: the post is refused with the API's message
        post("stub-moderator", "/api/v1/chat/mute", JSONObject().put("user_id", myId()).put("minutes", 10))
        input.setText("Ау")
        send.performClick()
        idleUntil(what = "refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Не отправлено: HTTP 403: Вы не можете писать до") == true }
        // The refused post leaves the count at 5: 2 earlier, the text, the photo and the reply.
        assertEquals(5, count(1))
    }

    @Test
    fun moderation() {
        // Posted as this device, so the message is this user's own.
        say(me, 1, "Моё")
        val a = openRoom(1)
        val list = a.findViewById<RecyclerView>(R.id.chat_messages_recycler)
        // The hidden name on row 2 shows the app has matched the message to this device.
        idleUntil(what = "own message known") { msg<View>(list, 2, R.id.msg_user_name).visibility == View.GONE }

        // one's own message: delete only
        assertEquals(listOf("🗑️ Удалить сообщение"), moderate(list, 2))
        pick(0)
        toast("✅ Удалено")
        idleUntil(what = "own deleted") { texts(list).size == 2 }

        // another's message, not a moderator: the API refuses
        moderate(list, 1)
        pick(0)
        toast("❌ HTTP 403: Можно удалять только свои сообщения")
        moderate(list, 1)
        pick(1)
        toast("❌ HTTP 403: Только для модераторов")

        // From here the same dialog items succeed.
        ApiStub.makeModerator(me)
        moderate(list, 1)
        pick(1)
        toast("🔇 Алексей замучен на 10 мин")
        // The mute holds on the server, so the muted driver's next post gets 403.
        assertEquals(403, say(driver, 1, "Почему?").first)
        moderate(list, 1)
        pick(2)
        toast("🔇 Алексей замучен на 60 мин")
        moderate(list, 1)
        // Item 3 bans, and it needs the confirmation dialog's positive button.
        pick(3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("🚫 Алексей забанен")
        moderate(list, 1)
        pick(0)
        toast("✅ Удалено")
        // After this delete, only the first message of room 1 is left.
        idleUntil(what = "other deleted") { texts(list).size == 1 }

        // several selected by taps, deleted in one batch; unselecting all leaves selection mode
        say("stub-driver-3", 1, "Раз")
        say("stub-driver-3", 1, "Два")
        // Advancing the clock lets the poll fetch the two new messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        idleUntil(what = "poll") { texts(list).size == 3 }
        val bar = a.findViewById<View>(R.id.chat_selection_bar)
        list.getChildAt(0).performClick()
        // Tapping the same row twice clears the selection, so the selection bar must be gone.
        list.getChildAt(0).performClick()
        idle()
        assertEquals(View.GONE, bar.visibility)
        list.getChildAt(1).performClick()
        list.getChildAt(2).performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        // Two selected rows show "2 выбрано".
        assertEquals("2 выбрано", a.findViewById<TextView>(R.id.chat_selection_count).text)
        a.findViewById<View>(R.id.chat_selection_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("✅ Удалено: 2")
        // Only the first message remains after the batch delete, and the bar hides once nothing is
        // selected.
        idleUntil(what = "batch deleted") { texts(list) == listOf("Добро пожаловать! Пишите по делу, без спама.") }
        assertEquals(View.GONE, bar.visibility)
    }

    // ── helpers ──

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the room list the app's way: the main screen's community tab, its "Чаты" card. */
    private fun openChats(): MainMapActivity {
        // setup runs the activity through create, start and resume before the clicks.
        val host = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        host.findViewById<View>(R.id.nav_community).performClick()
        // Idle after each click so the tab and the card's screen are shown before the next lookup.
        idle()
        host.findViewById<View>(R.id.card_chats).performClick()
        idle()
        return host
    }

    private fun chips(host: Activity) = host.findViewById<LinearLayout>(R.id.region_chips)
        .let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }

    /** Runs [block] while the stand-in's server answers [path] with [code] and [body]. */
    private fun scripted(path: String, code: Int, body: String, block: () -> Unit) {
        // The handler ignores the request and always sends the given code and body.
        ApiStub.server!!.createContext(path) { ex ->
            val bytes = body.toByteArray()
            // The declared length matches the bytes written, and use closes the body so the
            // exchange completes.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // finally removes the context even when block fails, so the override never reaches later
        // requests.
        try { block() } finally { ApiStub.server!!.removeContext(path) }
    }

    private fun openRoom(id: Long): ChatRoomActivity {
        val i = Intent(app, ChatRoomActivity::class.java).putExtra("room_id", id).putExtra("room_name", "Чат")
        val a = Robolectric.buildActivity(ChatRoomActivity::class.java, i).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.chat_messages_recycler)
        // Returns only after the first messages are bound.
        idleUntil(what = "messages") { list.childCount > 0 }
        return a
    }

    /** Row texts of the room list: headers as they are, rooms as "name · count". */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map { v ->
        v.findViewById<TextView>(R.id.header_title)?.text?.toString() ?: run {
            val count = v.findViewById<TextView>(R.id.room_count)
            v.findViewById<TextView>(R.id.room_name).text.toString() + if (count.visibility == View.VISIBLE) " · ${count.text}" else ""
        }
    }

    private fun room(list: RecyclerView, i: Int) = list.getChildAt(i)
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.msg_text).text.toString() }
    private fun <T : View> msg(list: RecyclerView, i: Int, id: Int): T =
        list.getChildAt(if (i < 0) list.childCount + i else i).findViewById(id)

    /** Long-presses row [i] and returns the moderation dialog's items. */
    private fun moderate(list: RecyclerView, i: Int): List<String> {
        list.getChildAt(i).performLongClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Returns the labels of the latest dialog's list, the one the long press just opened.
        return (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
    }

    private fun pick(i: Int) {
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicking by position with a null view still fires the list's item click listener.
        lv.performItemClick(null, i, lv.adapter.getItemId(i))
    }

    private fun toast(text: String) = idleUntil(what = text) { ShadowToast.getTextOfLatestToast() == text }

    private fun swipeRight(list: RecyclerView, row: View) {
        // The gesture runs along the row's vertical middle.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, x: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, x, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        ev(MotionEvent.ACTION_DOWN, 10f, 0)
        // Ten moves of 8% of the list's width at 16 ms steps bring x to 10 plus 80% of the width
        // at 160 ms.
        for (s in 1..10) ev(MotionEvent.ACTION_MOVE, 10f + list.width * 0.08f * s, 16L * s)
        // The release comes at the same 80% point, 16 ms after the last move.
        ev(MotionEvent.ACTION_UP, 10f + list.width * 0.8f, 176)
        // One second of looper time lets the swipe's animation and callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The pull gesture's end: the listener the fragment gave SwipeRefreshLayout (its spinner animation doesn't run here). */
    private fun pullDown(swipe: SwipeRefreshLayout) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()

    // the stand-in, called as a device the way the app calls it

    private fun call(device: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val b = Request.Builder().url(TestApi.url + path).header("X-Device-Id", device)
        // A non-null body turns the request into a POST, and a null body leaves it a GET.
        if (body != null) b.post(body.toString().toRequestBody(HttpApi.JSON))
        // The answer must be JSON, or parsing throws; use closes the response after the code and
        // body are read.
        OkHttpClient().newCall(b.build()).execute().use { return it.code to JSONObject(it.body!!.string()) }
    }
    private fun get(device: String, path: String) = call(device, path, null)
    private fun post(device: String, path: String, body: JSONObject) = call(device, path, body)
    /**
     * Returns the code with the body; moderation checks the 403 from a muted author.
     */
    private fun say(device: String, room: Long, text: String) = post(device, "/api/v1/chat/rooms/$room/messages", JSONObject().put("text", text))
    /**
     * Counts the messages the server returns for the room when asked as this device.
     */
    private fun count(room: Long) = get(me, "/api/v1/chat/rooms/$room/messages").second.getJSONArray("messages").length()
    private fun myId() = get(me, "/api/v1/users/me").second.getLong("id")
    private fun unread(room: Long): Int {
        // Scans every group's rooms for the id and returns its unread_count; an absent room ends
        // the test with an error.
        val groups = get(me, "/api/v1/chat/rooms").second.getJSONArray("groups")
        for (g in 0 until groups.length()) groups.getJSONObject(g).getJSONArray("rooms").let { rs ->
            for (r in 0 until rs.length()) if (rs.getJSONObject(r).getLong("id") == room) return rs.getJSONObject(r).getInt("unread_count")
        }
        error("no room $room")
    }
}
