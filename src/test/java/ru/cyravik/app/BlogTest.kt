/*
 * Robolectric tests that drive the blog screens against a local HTTP API, which is started and
 * reset before each test. Each test first seeds posts or channels through direct HttpApi calls. It
 * then builds a bare AppCompatActivity host with openList, taps views with click, and polls the
 * main looper with idleUntil until the UI reaches the expected state. The fields host and refused
 * are shared between tests and tearDown. openList must run in every test, because tearDown uses
 * host unconditionally. refuse and allow add and remove 503 handlers on the API server, and
 * tearDown removes any that a test leaves behind.
 */
package ru.cyravik.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.cyravik.stub.ApiStub
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import java.time.Duration

/** The blog ("Бортжурнал"): post list, post detail, writing a post, creating and editing the user's channel. */
@RunWith(RobolectricTestRunner::class)
class BlogTest {
    /**
     * Application context that every HttpApi call receives; its cacheDir also holds the files
     * handed to the pickers.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned only by openList; tearDown reads it, so a test that never calls openList fails
     * there with an uninitialized lateinit property.
     */
    private lateinit var host: ActivityController<AppCompatActivity>
    /**
     * A getter, so it always returns the activity of the current host.
     */
    private val a get() = host.get()
    /**
     * Paths that currently answer 503; refuse adds to it and allow removes from it.
     */
    private val refused = mutableListOf<String>()

    @Before
    fun setUp() {
        TestApi.start()
        ApiStub.reset()
    }

    /** Ends the host, so that the fragments' loads and the player stop with it. */
    @After
    fun tearDown() {
        // Walks the activity down its lifecycle in order: pause, stop, destroy.
        host.pause().stop().destroy()
        // Iterates a copy because allow removes entries from refused; iterating the live list
        // while changing it would throw ConcurrentModificationException.
        refused.toList().forEach(::allow)
    }

    // ── jobs ──

    @Test
    fun postListPagesFiltersAndOpensDetail() {
        // These 19 posts plus the one with video make 20 new posts; together with the 5 seeded
        // ones the feed holds 25, enough for one full page of 20 and a second page of 5.
        repeat(19) { newPost("Рейс $it") }
        newPost("С видео", videoUrl = "${TestApi.url}/media/v.mp4", videoDuration = 596)
        openList()
        val rv = a.findViewById<RecyclerView>(R.id.rv_posts)
        idleUntil(what = "first page") { rv.adapter!!.itemCount == 20 }
        // popular first: the seeded post with the most likes
        row(rv, 0).let {
            assertEquals("Как я экономлю на топливе", it.text(R.id.tv_title))
            assertEquals("Дмитрий", it.text(R.id.tv_author_name))
            assertEquals("📋 Советы", it.text(R.id.tv_category))
            assertEquals("❤️ 48", it.text(R.id.tv_likes))
            // 50 hours divided by 24 gives 2 whole days, so the row reads "2 д. назад".
            assertEquals("2 д. назад", it.text(R.id.tv_time)) // seeded 50 hours ago
        }
        idleUntil(what = "channels") { a.findViewById<RecyclerView>(R.id.rv_channels).adapter!!.itemCount == 2 }
        // The my-channels strip stays hidden while the user owns no channel.
        assertEquals(View.GONE, a.findViewById<View>(R.id.my_channels_container).visibility)

        // scrolling near the end loads page 2 (25 posts in all), and paging stops there
        row(rv, 19)
        idleUntil(what = "second page") { rv.adapter!!.itemCount == 25 }
        // Scrolling to row 24, the last one, must not add rows: 25 stays 25.
        row(rv, 24)
        assertEquals(25, rv.adapter!!.itemCount)

        click(R.id.filter_new)
        // Sorting by newest puts the most recently created post, "С видео", on top.
        idleUntil(what = "newest first") { rv.adapter!!.itemCount == 20 && row(rv, 0).text(R.id.tv_title) == "С видео" }
        row(rv, 0).let {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.play_button).visibility)
            // 596 seconds is 9 minutes and 56 seconds, shown as "9:56".
            assertEquals("9:56", it.text(R.id.tv_duration))
            assertEquals("только что", it.text(R.id.tv_time))
        }
        // newPost defaults to two photos, so the row's counter reads "1/2".
        assertEquals("1/2", row(rv, 1).text(R.id.tv_photo_count))

        click(R.id.filter_repair)
        idleUntil(what = "repair posts") { rv.adapter!!.itemCount == 1 }
        assertEquals("🔧 Ремонт", row(rv, 0).text(R.id.tv_category))
        // 5 hours shows in hours, not days.
        assertEquals("5 ч. назад", row(rv, 0).text(R.id.tv_time)) // seeded 5 hours ago
        click(R.id.filter_subscriptions)
        // This filter only shows a toast.
        assertEquals("📡 Подписки — скоро!", ShadowToast.getTextOfLatestToast())
        // Waits for the repair load to finish before the row is tapped.
        listLoaded()

        row(rv, 0).performClick()
        idleUntil(what = "detail") { top() is BlogDetailFragment && a.text(R.id.tv_title) == "Замена ремня ГРМ в дороге" }
    }

    @Test
    fun listErrorShowsMessageAndFallbackPosts() {
        // Refused before the list opens, so its very first load fails.
        refuse("/api/blog")
        openList()
        listLoaded()
        // The toast combines the HTTP status with the "error" field of the JSON body that refuse
        // sends.
        assertEquals("❌ Ошибка: HTTP 503: Сервис временно недоступен", ShadowToast.getTextOfLatestToast())
        val rv = a.findViewById<RecyclerView>(R.id.rv_posts)
        // After the failure the list shows two fixed posts.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("Замена сцепления на Volvo FH", row(rv, 0).text(R.id.tv_title))
        idleUntil(what = "fallback channels") { a.findViewById<RecyclerView>(R.id.rv_channels).adapter!!.itemCount == 3 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.my_channels_container).visibility)

        // a failed refresh replaces the list with the two fixed posts, not adds them again
        click(R.id.filter_new)
        listLoaded()
        // Still 2 and not 4: the fixed posts replace the list instead of being appended.
        assertEquals(2, rv.adapter!!.itemCount)
    }

    @Test
    fun aFilterTappedWhileThePageLoadsIsFetchedAndTheLateAnswerDropped() {
        newPost("Свежая")
        val rv = { a.findViewById<RecyclerView>(R.id.rv_posts) }
        // The popular-sorted request is held while the block runs. The newest-first request is not
        // held, so it completes; its 6 rows are the 5 seeded posts plus "Свежая".
        held("/api/blog/posts", CountDownLatch(1), { "sort=popular" in it.query.orEmpty() }) {
            openList()
            click(R.id.filter_new)
            idleUntil(what = "newest first") { rv().adapter!!.itemCount == 6 && row(rv(), 0).text(R.id.tv_title) == "Свежая" }
        }
        // After the block, settle runs and the top row must still be "Свежая", so a late popular
        // page must not overwrite the newest-first list.
        settle()
        assertEquals("Свежая", row(rv(), 0).text(R.id.tv_title))
    }

    @Test
    fun aRowReboundToAPostWithoutPicturesShowsThePlaceholder() {
        // Encodes an 8×8 RGB image as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Asks the API for an upload target, PUTs the PNG to its uploadUrl, and the post then
        // refers to its publicUrl.
        val target = (runBlocking { HttpApi.getBlogUploadUrl("p.png", "image/png", app) } as HttpApi.ApiResult.Ok).value
        HttpApi.client.newCall(Request.Builder().url(target.uploadUrl).put(png.toRequestBody("image/png".toMediaType())).build()).execute().close()
        newPost("С фото", photos = listOf(target.publicUrl))
        newPost("Без фото", photos = emptyList())
        openList()
        listLoaded()
        click(R.id.filter_new)
        val rv = a.findViewById<RecyclerView>(R.id.rv_posts)
        // 7 rows are the 5 seeded posts plus the 2 new ones; "Без фото" is the newest, so "С фото"
        // lands at row 1.
        idleUntil(what = "newest first") { rv.adapter!!.itemCount == 7 && row(rv, 0).text(R.id.tv_title) == "Без фото" }
        val holder = rv.findContainingViewHolder(row(rv, 1))!!
        val thumb = holder.itemView.findViewById<ImageView>(R.id.img_thumbnail)
        // The shadow's createdFromResId tells a resource drawable apart, so this waits until the
        // downloaded bitmap has replaced the placeholder.
        idleUntil(what = "photo shown") { thumb.drawable.let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.drawable.placeholder_image } }
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 0)
        assertEquals(R.drawable.placeholder_image, shadowOf(thumb.drawable).createdFromResId)
    }

    @Test
    fun postDetailShowsPostAndTogglesLikeAndBookmark() {
        // Seven photos, two more than the detail strip shows.
        val photos = (1..7).map { "${TestApi.url}/media/p$it.jpg" }
        newPost("Ремонт в пути", videoUrl = "${TestApi.url}/media/v.mp4", videoDuration = 60, photos = photos,
            mileage = "120 000 км", location = "М-4, 478 км")
        openList()
        listLoaded()
        click(R.id.filter_new)
        val rv = a.findViewById<RecyclerView>(R.id.rv_posts)
        idleUntil(what = "new post on top") { rv.adapter!!.itemCount > 0 && row(rv, 0).text(R.id.tv_title) == "Ремонт в пути" }
        row(rv, 0).performClick()
        idleUntil(what = "detail loaded") { top() is BlogDetailFragment && a.text(R.id.tv_title) == "Ремонт в пути" }

        assertEquals("Текст заметки", a.text(R.id.tv_content))
        assertEquals("Гость", a.text(R.id.tv_channel_name))
        assertEquals("🚛 Опыт", a.text(R.id.tv_category))
        assertEquals("🚗 120 000 км", a.text(R.id.tv_mileage))
        assertEquals("М-4, 478 км", a.text(R.id.tv_location))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.location_container).visibility)
        assertEquals("0", a.text(R.id.tv_likes))
        // five photos and a "+2" tile
        val strip = a.findViewById<LinearLayout>(R.id.photos_container)
        // 5 photo views plus one overflow tile make 6 children; 7 − 5 = 2 gives "+2".
        assertEquals(6, strip.childCount)
        assertEquals("+2", (strip.getChildAt(5) as TextView).text.toString())

        click(R.id.play_button)
        // Tapping play attaches a player to the PlayerView and hides the button.
        assertNotNull(a.findViewById<PlayerView>(R.id.video_player).player)
        assertEquals(View.GONE, a.findViewById<View>(R.id.play_button).visibility)

        // like and bookmark flip at once and stay when the API accepts them
        a.findViewById<View>(R.id.btn_like).performClick()
        // The icon flips before any answer from the API arrives.
        assertEquals("❤️", a.text(R.id.btn_like))
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        assertEquals("🔖", a.text(R.id.btn_bookmark))
        val id = (top() as BlogDetailFragment).requireArguments().getLong("post_id")
        // Polls the API until it reports the post as both liked and bookmarked.
        idleUntil(what = "like stored") { runBlocking { HttpApi.getBlogPost(id, app) }.let { it is HttpApi.ApiResult.Ok && it.value.isLiked && it.value.isBookmarked } }
        assertEquals("❤️", a.text(R.id.btn_like))

        // the post is gone (stand-in reseeded): the API refuses and both are rolled back
        ApiStub.reset()
        a.findViewById<View>(R.id.btn_like).performClick()
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        assertEquals("🤍", a.text(R.id.btn_like))
        assertEquals("📑", a.text(R.id.btn_bookmark))
        idleUntil(what = "rollback") { a.text(R.id.btn_like) == "❤️" && a.text(R.id.btn_bookmark) == "🔖" }

        click(R.id.btn_share)
        // Share starts an ACTION_CHOOSER intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun writePostUploadsMediaAndPublishes() {
        // Owning a channel makes btn_create open the post form; createChannelThenEditMyChannel
        // shows that without one it opens the channel form.
        runBlocking { HttpApi.createBlogChannel("Мой рейс", null, app) }
        // Grants the image-reading permission before the photo picker is used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openList()
        idleUntil(what = "my channel") { a.findViewById<View>(R.id.my_channels_container).visibility == View.VISIBLE }
        listLoaded()
        click(R.id.btn_create)
        idleUntil(what = "post form") { top() is BlogCreateFragment }

        click(R.id.btn_publish)
        // Validation runs in order: title, then text, then media; each tap stops at the first
        // missing field.
        assertEquals("Введите заголовок", a.findViewById<EditText>(R.id.et_title).error)
        a.findViewById<EditText>(R.id.et_title).setText("Новая заметка о трассе")
        click(R.id.btn_publish)
        assertEquals("Введите текст поста", a.findViewById<EditText>(R.id.et_content).error)
        a.findViewById<EditText>(R.id.et_content).setText("Дорога хорошая")
        click(R.id.btn_publish)
        assertEquals("❌ Добавьте фото или видео", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.et_mileage).setText("300 км")

        val video = file("v.mp4", byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
        click(R.id.btn_pick_video)
        pick(Intent().setData(Uri.fromFile(video)))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.video_preview_container).visibility)

        val photo = file("a.jpg", byteArrayOf(1, 2, 3, 4))
        val uris = listOf(file("x.jpg", byteArrayOf(9)), photo, file("b.jpg", byteArrayOf(5, 6))).map { Uri.fromFile(it) }
        click(R.id.btn_pick_photos)
        // Three URIs are sent in one ClipData: the first through newRawUri, the others through
        // addItem.
        pick(Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item(uris[2])) } })
        val strip = a.findViewById<LinearLayout>(R.id.photos_container)
        // After three picks, the fourth child of the strip is a tile reading "+7".
        assertEquals("+7", (strip.getChildAt(3) as TextView).text.toString())
        // A long click removes the first photo, x.jpg, leaving two photos and the tile.
        strip.getChildAt(0).performLongClick()
        assertEquals(3, strip.childCount)

        // the upload is refused: its message shows and the form stays
        refuse("/upload/")
        click(R.id.btn_publish)
        // Waits until publish is enabled again, which happens once the failed attempt has ended.
        idleUntil(what = "upload error") { a.findViewById<View>(R.id.btn_publish).isEnabled }
        assertEquals("❌ Ошибка: Загрузка файла: HTTP 503", ShadowToast.getTextOfLatestToast())
        assertTrue(top() is BlogCreateFragment)
        // Removes the 503 handler so the next attempt can upload.
        allow("/upload/")

        click(R.id.btn_publish)
        idleUntil(what = "back to the list") { top() is BlogListFragment }
        listLoaded()
        click(R.id.filter_new)
        val rv = a.findViewById<RecyclerView>(R.id.rv_posts)
        idleUntil(what = "new post listed") { rv.adapter!!.itemCount > 0 && row(rv, 0).text(R.id.tv_title) == "Новая заметка о трассе" }

        // the post refers to the uploaded files, and they hold the picked bytes
        val feed = runBlocking { HttpApi.getBlogPosts(sort = "new", context = app) } as HttpApi.ApiResult.Ok
        val post = (runBlocking { HttpApi.getBlogPost(feed.value.posts[0].id, app) } as HttpApi.ApiResult.Ok).value
        assertEquals(2, post.photos.size)
        assertEquals("300 км", post.info?.mileage)
        // photos[0] must hold a.jpg's bytes, which shows that x.jpg was removed and the order of
        // the rest kept.
        assertArrayEquals(photo.readBytes(), get(post.photos[0]))
        assertArrayEquals(video.readBytes(), get(post.videoUrl!!))
    }

    @Test
    fun leavingWhilePublishingEndsQuietly() {
        runBlocking { HttpApi.createBlogChannel("Мой рейс", null, app) }
        openList()
        idleUntil(what = "my channel") { a.findViewById<View>(R.id.my_channels_container).visibility == View.VISIBLE }
        listLoaded()
        click(R.id.btn_create)
        a.findViewById<EditText>(R.id.et_title).setText("Заметка")
        a.findViewById<EditText>(R.id.et_content).setText("Текст")
        click(R.id.btn_pick_video)
        pick(Intent().setData(Uri.fromFile(file("v.mp4", byteArrayOf(0, 0, 0, 24)))))
        // Holds the upload request while publish is tapped and the form is closed; the list must
        // already be on top. The test passes if settle then finishes without a crash.
        held("/api/blog/upload", CountDownLatch(1)) {
            click(R.id.btn_publish)
            click(R.id.btn_close)
            assertTrue(top() is BlogListFragment)
        }
        settle()
    }

    @Test
    fun createChannelThenEditMyChannel() {
        openList()
        // at once, while the list is still loading (no channel yet: the channel form opens)
        click(R.id.btn_create)
        // No channel exists yet, so the create button opens the channel form.
        idleUntil(what = "channel form") { top() is BlogCreateChannelFragment }
        click(R.id.btn_save)
        // Saving with an empty name sets an error on the name field.
        assertEquals("Введите название канала", a.findViewById<EditText>(R.id.et_name).error)
        a.findViewById<EditText>(R.id.et_name).setText("Мой рейс")
        a.findViewById<EditText>(R.id.et_description).setText("Заметки в дороге")
        click(R.id.btn_save)

        val mine = { a.findViewById<RecyclerView>(R.id.rv_my_channels) }
        // Requires both the adapter count and a laid-out child, because the row's text is read
        // from getChildAt(0).
        idleUntil(what = "my channel row") { top() is BlogListFragment && mine().adapter?.itemCount == 1 && mine().getChildCount() == 1 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.my_channels_container).visibility)
        assertEquals("Мой рейс", mine().getChildAt(0).text(R.id.tv_name))
        // the rebuilt list loads its posts again
        idleUntil(what = "posts") { a.findViewById<RecyclerView>(R.id.rv_posts).adapter!!.itemCount == 5 }
        mine().getChildAt(0).performClick()

        idleUntil(what = "my channel") { top() is BlogMyChannelFragment && a.text(R.id.tv_channel_name) == "Мой рейс" }
        // The new channel has no posts yet.
        assertEquals("📝 0 постов", a.text(R.id.tv_post_count))
        a.findViewById<EditText>(R.id.et_name).setText("Рейс на юг")
        click(R.id.btn_save)
        idleUntil(what = "saved") { a.text(R.id.tv_channel_name) == "Рейс на юг" }
        // Confirms through the API that the rename was stored, not only shown.
        assertEquals("Рейс на юг", (runBlocking { HttpApi.getMyBlogChannel(app) } as HttpApi.ApiResult.Ok).value?.name)

        click(R.id.btn_create_post)
        idleUntil(what = "post form") { top() is BlogCreateFragment }
    }

    // ── helpers ──

    private fun openList() {
        // setup brings a plain AppCompatActivity to resumed; its content is then replaced by a
        // FrameLayout carrying fragment_container, so the fragments have a container.
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        a.setContentView(FrameLayout(a).apply { id = R.id.fragment_container })
        // commitNow attaches the list fragment before openList returns.
        a.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, BlogListFragment()).commitNow()
    }

    /** Waits until the list's running load has finished (its progress bar is shown only while it runs). */
    private fun listLoaded() = idleUntil(what = "list loaded") { a.findViewById<View>(R.id.progress_bar)?.visibility == View.GONE }

    /**
     * Whichever fragment currently fills the container; navigation is checked through it.
     */
    private fun top(): Fragment? = a.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun click(id: Int) {
        a.findViewById<View>(id).performClick()
        // Runs the work that the click posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Scrolls first, so that the row at position i gets bound.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        var v: View? = null
        // a frame is due only once the clock moves on; a page arriving meanwhile asks for another
        idleUntil(what = "row $i") {
            // Each poll advances the clock by 20 ms so that a layout frame falls due.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            v = rv.findViewHolderForAdapterPosition(i)?.itemView
            v != null
        }
        // Never null here, since idleUntil returned only after v was found.
        return v!!
    }

    /** Makes the stand-in answer every path under [path] with 503, as a server in trouble would. */
    private fun refuse(path: String) {
        refused += path
        // The handler is registered for a path prefix, so every request under that path gets the
        // 503 and JSON error body.
        ApiStub.server!!.createContext(path) { ex ->
            val body = """{"error":"Сервис временно недоступен"}""".toByteArray()
            ex.sendResponseHeaders(503, body.size.toLong())
            // Closing the response body ends the exchange.
            ex.responseBody.use { it.write(body) }
        }
    }

    private fun allow(path: String) {
        refused -= path
        // Called only for paths that refuse registered, since HttpServer.removeContext throws for
        // a path that has no handler.
        ApiStub.server!!.removeContext(path)
    }

    /** Answers the picker the fragment just started. */
    private fun pick(data: Intent) {
        // Takes the intent the fragment launched for a result and returns data to it as RESULT_OK.
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Writes the bytes to a file in cacheDir and returns the file, which is later passed as a file
     * Uri.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Downloads a URL in full through the same client that HttpApi uses.
     */
    private fun get(url: String): ByteArray = HttpApi.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * By default a post gets two photo URLs on the test server and no video, mileage or location.
     */
    private fun newPost(title: String, videoUrl: String? = null, videoDuration: Int? = null, photos: List<String> = listOf("${TestApi.url}/media/1.jpg", "${TestApi.url}/media/2.jpg"),
                        mileage: String? = null, location: String? = null) {
        val r = runBlocking {
            HttpApi.createBlogPost(title = title, text = "Текст заметки", videoUrl = videoUrl, videoDuration = videoDuration, photos = photos,
                locationName = location, infoMileage = mileage, context = app)
        }
        // Stops the test with the API result's text if the post was not created.
        check(r is HttpApi.ApiResult.Ok) { r.toString() }
    }
}
