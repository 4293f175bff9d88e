/*
 * Exposes the app's REST calls as suspend functions that each return ApiResult: either Ok with a
 * parsed value, or Err with a numeric code and a message. Each public call builds a block from its
 * matching *Block function and hands it to ioCall. ioCall runs both the building and the
 * invocation on Dispatchers.IO and converts the outcome through IoCallBlock. Requests share one
 * OkHttpClient and, through authedBuilder, carry device and authorization headers taken from
 * TokenStore when a Context is given. The parse functions turn server JSON into the data classes
 * declared here and into Azs, filling absent fields with defaults.
 */
package ru.cyravik.app

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * As an object, its properties are initialized once, in textual order, on first access, so the
 * client, BASE_URL and the init log are shared by the whole process.
 */
object HttpApi {

    private const val TAG = "HttpApi"
    /** The API address: the JVM system property cyravik.api.url, read once, else the production host. */
    val BASE_URL: String = System.getProperty("cyravik.api.url") ?: "https://api.example"

    /**
     * All calls share this one client, so OkHttp's connection pool and dispatcher are reused. A
     * connect that takes longer than 10 s, or a read or write that stalls longer than 15 s, fails
     * with an IOException.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Runs after BASE_URL is assigned because initializers run in declaration order; if this block
     * were placed above that property, the log would print null.
     */
    init {
        Log.i(TAG, "HttpApi init: BASE_URL=$BASE_URL")
    }

    /**
     * The defaults for role, roleLabel and roleIcon apply only when a constructor call omits them.
     * points has no default, so every construction must supply it along with id, name and
     * isTrucker.
     */
    data class User(
        val id: Long,
        val name: String,
        val isTrucker: Boolean,
        val role: String = "car",
        val roleLabel: String = "Автолюбитель",
        val roleIcon: String = "🚗",
        val points: Int,
        val telegramUsername: String? = null,
        val vkId: String? = null,
        val photoUrl: String? = null,
        val notifyRegionId: Int? = null
    )

    data class Region(val id: Int, val name: String, val slug: String)

    /**
     * code is copied into ApiResult.Err.code by ioCall. A network failure (IOException) reports code
     * 0, and any other exception type -1 (see IoCallBlock).
     */
    internal class ApiException(val code: Int, message: String) : RuntimeException(message)

    internal val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /** Строит Request.Builder с заголовками устройства и авторизации. */
    internal fun authedBuilder(url: String, context: Context?): Request.Builder {
        /**
         * Content-Type is added to every request, including GETs that have no body. With a null
         * context the builder carries only this header and the URL.
         */
        val builder = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
        if (context != null) {
            val did = TokenStore.getOrCreateDeviceId(context)
            builder.addHeader("X-Device-Id", did)
            // X-Telegram-Id — только если идентификатор известен
            val tgId = TokenStore.getTelegramId(context)
            // A stored id of zero or below counts as unknown. For example, 0 sends no header,
            // while 12345 sends X-Telegram-Id: 12345.
            if (tgId > 0) builder.addHeader("X-Telegram-Id", tgId.toString())
            // Bearer-токен, если сохранён
            val token = TokenStore.getToken(context)
            // A null, empty or whitespace-only token skips the Authorization header, so the
            // request goes out without credentials rather than with a bare "Bearer ".
            if (!token.isNullOrBlank()) {
                builder.addHeader("Authorization", "Bearer $token")
            }
        }
        /**
         * Returned unbuilt so the caller can still choose the method and attach a body before
         * calling build().
         */
        return builder
    }

    // ========== sealed result ==========
    sealed class ApiResult<out T> {
        data class Ok<T>(val value: T) : ApiResult<T>()
        /**
         * Err extends ApiResult<Nothing>, and T is declared out, so one Err value fits as the
         * result of any call regardless of its Ok type.
         */
        data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
    }

    // ========== AZS Searching ==========

    suspend fun getAzs(
        lat: Double, lng: Double, radiusKm: Int, limit: Int,
        context: Context?,
    ): ApiResult<List<Azs>> = ioCall {
        // The block factory is called inside the ioCall lambda, so both building the request and
        // executing it happen on Dispatchers.IO. The trailing () invokes the block that
        // getAzsBlock returns.
        getAzsBlock(lat, lng, radiusKm, limit, context)()
    }

    suspend fun getAzsByRegion(
        regionId: Int, limit: Int, context: Context?,
    ): ApiResult<List<Azs>> = ioCall {
        getAzsByRegionBlock(regionId, limit, context)()
    }

    suspend fun searchAzs(
        query: String, limit: Int, context: Context?,
    ): ApiResult<List<Azs>> = ioCall {
        searchAzsBlock(query, limit, context)()
    }

    // ========== Cameras ==========

    suspend fun getCameras(
        lat: Double, lng: Double, radiusKm: Int, limit: Int,
        context: Context?,
    ): ApiResult<List<Camera>> = ioCall {
        getCamerasBlock(lat, lng, radiusKm, limit, context)()
    }

    suspend fun getCamerasByRegion(
        regionId: Int, limit: Int, context: Context?,
    ): ApiResult<List<Camera>> = ioCall {
        getCamerasByRegionBlock(regionId, limit, context)()
    }

    // ========== User ==========

    suspend fun getMe(context: Context?): ApiResult<User> = ioCall {
        getMeBlock(context)()
    }

    // ========== Station updates ==========

    suspend fun postUpdate(
        azsId: Long,
        status: String,
        queue: Int = 0,
        comment: String = "",
        context: Context?,
    ): ApiResult<Boolean> = ioCall {
        // The argument order here differs from postUpdateBlock's, which takes context first.
        // Because context follows parameters with defaults, callers that omit queue or comment
        // must pass context by name.
        postUpdateBlock(context, azsId, status, queue, comment)()
    }

    /** Отправить произвольные поля обновления АЗС */
    suspend fun postRawUpdate(
        body: JSONObject,
        context: Context?,
    ): ApiResult<Boolean> = ioCall {
        postRawUpdateBlock(context, body)()
    }

    suspend fun postPrices(
        azsId: Long,
        prices: Map<String, Double>,
        context: Context?,
    ): ApiResult<Boolean> = ioCall {
        postPricesBlock(prices, azsId, context)()
    }

    // ========== AZS Creation ==========

    suspend fun createAzs(
        name: String,
        lat: Double,
        lng: Double,
        networkSlug: String?,
        fuelTypes: List<String>,
        address: String?,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        createAzsBlock(context, name, lat, lng, networkSlug, fuelTypes, address)()
    }

    // ========== Cameras creation/update ==========

    suspend fun createCamera(
        lat: Double,
        lng: Double,
        camType: String,
        speedLimit: Int?,
        direction: Int?,
        comment: String,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        createCameraBlock(context, lat, lng, camType, speedLimit, direction, comment)()
    }

    suspend fun updateCamera(
        cameraId: Long,
        camType: String,
        speedLimit: Int?,
        direction: Int?,
        comment: String,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        updateCameraBlock(cameraId, context, camType, speedLimit, direction, comment)()
    }

    // ========== Networks & Logo ==========

    suspend fun getNetworks(context: Context?): ApiResult<List<JSONObject>> = ioCall {
        getNetworksBlock(context)()
    }

    suspend fun uploadLogo(
        azsId: Long,
        logoBytes: ByteArray,
        fileName: String,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        uploadLogoBlock(fileName, logoBytes, azsId, context)()
    }

    suspend fun uploadAvatar(
        avatarBytes: ByteArray,
        fileName: String,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        uploadAvatarBlock(fileName, avatarBytes, context)()
    }

    // ========== Generic IO helpers ==========

    /** Сырой GET: возвращает body как JSONObject. */
    suspend fun ioGet(path: String, context: Context?): ApiResult<JSONObject> = ioCall {
        ioGetBlock(path, context)()
    }

    suspend fun ioPost(path: String, body: JSONObject?, context: Context?): ApiResult<JSONObject> = ioCall {
        ioPostBlock(path, context, body)()
    }

    suspend fun ioDelete(path: String, context: Context?): ApiResult<JSONObject> = ioCall {
        ioDeleteBlock(path, context)()
    }

    /** Batch delete messages in one request. */
    suspend fun batchDeleteMessages(
        messageIds: List<Long>,
        context: Context?,
    ): ApiResult<JSONObject> = ioCall {
        batchDeleteMessagesBlock(context, messageIds)()
    }

    // ========== Chat photo upload ==========

    /** Upload chat photo. */
    suspend fun uploadChatPhoto(uri: Uri, context: Context?): ApiResult<JSONObject> = ioCall {
        uploadChatPhotoBlock(context, uri)()
    }

    // ========== Blog (Бортжурнал) API ==========

    data class BlogFeed(
        val posts: List<BlogPostItem>,
        val total: Int,
        val page: Int,
        val pages: Int,
    )

    data class BlogPostItem(
        val id: Long,
        val author: BlogAuthor?,
        val title: String,
        val textPreview: String,
        val category: String,
        val videoThumbnail: String?,
        val videoDuration: Int?,
        val photos: List<String>,
        val photoExtraCount: Int,
        val stats: BlogStats,
        val createdAt: String,
    )

    data class BlogPostFull(
        val id: Long,
        val author: BlogAuthor?,
        val title: String,
        val text: String,
        val category: String,
        val videoUrl: String?,
        val videoDuration: Int?,
        val videoThumbnail: String?,
        val photos: List<String>,
        val location: BlogLocation?,
        val info: BlogInfo?,
        val stats: BlogStats,
        val isLiked: Boolean = false,
        val isBookmarked: Boolean = false,
        val createdAt: String,
    )

    data class BlogAuthor(val id: Long, val name: String, val photoUrl: String?)
    data class BlogLocation(val name: String?, val desc: String?, val lat: Double?, val lng: Double?)
    data class BlogInfo(val mileage: String?, val workTime: String?, val partsCost: String?, val difficulty: String?)
    data class BlogStats(val likes: Int, val comments: Int, val views: Int)
    data class BlogLikeResult(val liked: Boolean, val likesCount: Int)
    data class BlogUploadUrl(val uploadUrl: String, val publicUrl: String, val key: String)
    data class MediaUploadUrl(val uploadUrl: String, val publicUrl: String)

    /**
     * sort defaults to "popular" and category to null. The block receives sort before category,
     * the reverse of this signature, so any change to one position must be matched in the other.
     */
    suspend fun getBlogPosts(page: Int = 1, perPage: Int = 20, category: String? = null, sort: String? = "popular", context: Context?): ApiResult<BlogFeed> = ioCall {
        getBlogPostsBlock(page, perPage, sort, category, context)()
    }

    suspend fun getBlogPost(postId: Long, context: Context?): ApiResult<BlogPostFull> = ioCall {
        getBlogPostBlock(postId, context)()
    }

    suspend fun toggleBlogPostLike(postId: Long, context: Context?): ApiResult<Boolean> = ioCall {
        toggleBlogPostLikeBlock(postId, context)()
    }

    suspend fun toggleBlogPostBookmark(postId: Long, context: Context?): ApiResult<Boolean> = ioCall {
        toggleBlogPostBookmarkBlock(postId, context)()
    }

    /**
     * Only title, text and context have no default. Since context comes last, a caller that leaves
     * out any optional field has to name it.
     */
    suspend fun createBlogPost(
        title: String,
        text: String,
        category: String = "experience",
        videoUrl: String? = null,
        videoDuration: Int? = null,
        videoThumbnail: String? = null,
        photos: List<String> = emptyList(),
        locationName: String? = null,
        locationDesc: String? = null,
        locationLat: Double? = null,
        locationLng: Double? = null,
        infoMileage: String? = null,
        infoWorkTime: String? = null,
        infoPartsCost: String? = null,
        infoDifficulty: String? = null,
        context: Context?,
    ): ApiResult<BlogPostFull> = ioCall {
        createBlogPostBlock(context, title, text, category, videoUrl, videoDuration, videoThumbnail, photos, locationName, locationDesc, locationLat, locationLng, infoMileage, infoWorkTime, infoPartsCost, infoDifficulty)()
    }

    /**
     * Unlike toggleBlogPostLike, which yields only a Boolean, this result carries likesCount
     * alongside the liked flag.
     */
    suspend fun toggleBlogLike(postId: Long, context: Context?): ApiResult<BlogLikeResult> = ioCall {
        toggleBlogLikeBlock(postId, context)()
    }

    suspend fun toggleBlogBookmark(postId: Long, context: Context?): ApiResult<Boolean> = ioCall {
        toggleBlogBookmarkBlock(postId, context)()
    }

    suspend fun getBlogUploadUrl(filename: String, contentType: String, context: Context?): ApiResult<BlogUploadUrl> = ioCall {
        getBlogUploadUrlBlock(context, filename, contentType)()
    }

    // ── Blog Channels ──

    data class BlogChannel(val id: Long, val name: String, val photoUrl: String?, val postCount: Int, val totalLikes: Int, val isSubscribed: Boolean = false)

    suspend fun getBlogChannels(context: Context?): ApiResult<List<BlogChannel>> = ioCall {
        getBlogChannelsBlock(context)()
    }

    suspend fun createBlogChannel(name: String, description: String? = null, context: Context?): ApiResult<BlogChannel> = ioCall {
        createBlogChannelBlock(context, name, description)()
    }

    /**
     * The value type is nullable, so Ok(null) is a successful response with no channel, distinct
     * from an Err.
     */
    suspend fun getMyBlogChannel(context: Context?): ApiResult<BlogChannel?> = ioCall {
        getMyBlogChannelBlock(context)()
    }

    suspend fun updateMyBlogChannel(name: String? = null, description: String? = null, context: Context?): ApiResult<BlogChannel> = ioCall {
        updateMyBlogChannelBlock(context, name, description)()
    }

    /**
     * Absent counters fall back to total 0, page 1 and pages 1. For example, {"posts":[]} gives
     * BlogFeed(emptyList(), 0, 1, 1), and a body with no "posts" key gives the same result.
     */
    internal fun parseBlogFeed(json: JSONObject): BlogFeed {
        val arr = json.optJSONArray("posts") ?: JSONArray()
        // getJSONObject throws JSONException when an element is not an object, so one malformed
        // entry fails the whole feed instead of being skipped.
        val posts = (0 until arr.length()).map { parseBlogPostItem(arr.getJSONObject(it)) }
        return BlogFeed(posts, json.optInt("total", 0), json.optInt("page", 1), json.optInt("pages", 1))
    }

    /**
     * On Android, org.json's optString returns the text "null" for a JSON null, so videoThumbnail
     * treats both blank and "null" as absent. A missing id becomes 0, and a missing stats object
     * becomes BlogStats(0, 0, 0).
     */
    private fun parseBlogPostItem(j: JSONObject): BlogPostItem = BlogPostItem(
        id = j.optLong("id"),
        author = j.optJSONObject("author")?.let { parseBlogAuthor(it) },
        title = j.optString("title", ""),
        textPreview = j.optString("text_preview", ""),
        category = j.optString("category", "experience"),
        videoThumbnail = j.optString("video_thumbnail").let { if (it.isBlank() || it == "null") null else it },
        videoDuration = if (j.has("video_duration") && !j.isNull("video_duration")) j.optInt("video_duration") else null,
        photos = parseStringList(j.optJSONArray("photos")),
        photoExtraCount = j.optInt("photo_extra_count", 0),
        stats = j.optJSONObject("stats")?.let { parseBlogStats(it) } ?: BlogStats(0, 0, 0),
        createdAt = j.optString("created_at", ""),
    )

    /**
     * optInt returns 0 for a missing or null video_duration, which would look like a real 0-second
     * video. The has/isNull check therefore yields null in that case, and 0 only when the server
     * sends 0. isLiked and isBookmarked default to false.
     */
    internal fun parseBlogPostFull(j: JSONObject): BlogPostFull = BlogPostFull(
        id = j.optLong("id"),
        author = j.optJSONObject("author")?.let { parseBlogAuthor(it) },
        title = j.optString("title", ""),
        text = j.optString("text", ""),
        category = j.optString("category", "experience"),
        videoUrl = j.optString("video_url").let { if (it.isBlank() || it == "null") null else it },
        videoDuration = if (j.has("video_duration") && !j.isNull("video_duration")) j.optInt("video_duration") else null,
        videoThumbnail = j.optString("video_thumbnail").let { if (it.isBlank() || it == "null") null else it },
        photos = parseStringList(j.optJSONArray("photos")),
        location = j.optJSONObject("location")?.let { parseBlogLocation(it) },
        info = j.optJSONObject("info")?.let { parseBlogInfo(it) },
        stats = j.optJSONObject("stats")?.let { parseBlogStats(it) } ?: BlogStats(0, 0, 0),
        isLiked = j.optBoolean("is_liked", false),
        isBookmarked = j.optBoolean("is_bookmarked", false),
        createdAt = j.optString("created_at", ""),
    )

    private fun parseBlogAuthor(j: JSONObject) = BlogAuthor(
        id = j.optLong("id"), name = j.optString("name", ""),
        photoUrl = j.optString("photo_url").let { if (it.isBlank() || it == "null") null else it },
    )

    /**
     * lat and lng use the same has/isNull test, so a missing or null coordinate becomes null,
     * while a real 0.0 is kept.
     */
    private fun parseBlogLocation(j: JSONObject) = BlogLocation(
        name = j.optString("name").ifBlank { null },
        desc = j.optString("desc").ifBlank { null },
        lat = if (j.has("lat") && !j.isNull("lat")) j.optDouble("lat") else null,
        lng = if (j.has("lng") && !j.isNull("lng")) j.optDouble("lng") else null,
    )

    private fun parseBlogInfo(j: JSONObject) = BlogInfo(
        mileage = j.optString("mileage").ifBlank { null },
        workTime = j.optString("work_time").ifBlank { null },
        partsCost = j.optString("parts_cost").ifBlank { null },
        difficulty = j.optString("difficulty").ifBlank { null },
    )

    private fun parseBlogStats(j: JSONObject) = BlogStats(
        likes = j.optInt("likes", 0), comments = j.optInt("comments", 0), views = j.optInt("views", 0),
    )

    /**
     * photoUrl follows the same blank-or-"null" rule as blog authors. postCount, totalLikes and
     * isSubscribed default to 0, 0 and false when absent.
     */
    internal fun parseBlogChannel(j: JSONObject) = BlogChannel(
        id = j.optLong("id"),
        name = j.optString("name", ""),
        photoUrl = j.optString("photo_url").let { if (it.isBlank() || it == "null") null else it },
        postCount = j.optInt("post_count", 0),
        totalLikes = j.optInt("total_likes", 0),
        isSubscribed = j.optBoolean("is_subscribed", false),
    )

    /**
     * Blank entries are dropped and order is kept, so ["a.jpg", "", "b.jpg"] yields ["a.jpg",
     * "b.jpg"], and a null array yields an empty list.
     */
    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
    }

    // ========== internals ==========

    /** Выполняет блок на IO-диспетчере и оборачивает результат или ошибку в ApiResult (IoCallBlock). */
    private suspend fun <T> ioCall(block: () -> T): ApiResult<T> = withContext(Dispatchers.IO) {
        // The block is wrapped by IoCallBlock and the wrapper invoked here, still inside
        // withContext, so blocking network work and parsing stay off the caller's dispatcher.
        IoCallBlock(block)()
    }

    // ========== AZS parsing ==========

    internal fun parseAzsList(json: JSONObject): List<Azs> {
        // A response without "items" gives an empty list. As in parseBlogFeed, a non-object
        // element makes getJSONObject throw for the whole list.
        val items = json.optJSONArray("items") ?: JSONArray()
        return (0 until items.length()).map { parseAzs(items.getJSONObject(it)) }
    }

    /**
     * Builds one Azs from a station object. Prices are read key by key, and every other field has
     * a fallback, so a sparse object still produces a station.
     */
    private fun parseAzs(j: JSONObject): Azs {
        val pricesObj = j.optJSONObject("prices")
        val prices = mutableMapOf<String, Double>()
        if (pricesObj != null) {
            val keys = pricesObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // цена может прийти числом или строкой (в том числе с запятой)
                val raw = pricesObj.opt(k)
                // A number is taken as is. A string has its decimal comma turned into a point, so
                // "56,30" becomes 56.3. Text that does not parse, such as "n/a", and any other
                // type, including a JSON null, give null, and that fuel is left out of the map.
                val v: Double? = when (raw) {
                    is Number -> raw.toDouble()
                    is String -> raw.replace(',', '.').toDoubleOrNull()
                    else -> null
                }
                // NaN is rejected as well, so every price kept in the map is a real number.
                if (v != null && !v.isNaN()) prices[k] = v
            }
        }
        // networkName falls back to brand. For example, network_name "" with brand "Shell" gives
        // "Shell", and both blank give null. Absent lat and lng become 0.0, regionId and queue
        // become 0, and fuelLimit stays null unless present and non-null, so 0 means a real limit.
        return Azs(
            id = j.optLong("id"),
            brand = j.optString("brand", "").ifBlank { null },
            networkName = j.optString("network_name", "").ifBlank { null } ?: j.optString("brand", "").ifBlank { null },
            logoUrl = j.optString("logo_url", "").let { if (it.isBlank() || it == "null") null else it },
            address = j.optString("address", "").ifBlank { null },
            lat = j.optDouble("lat", 0.0),
            lng = j.optDouble("lng", 0.0),
            status = j.optString("status", Azs.STATUS_UNKNOWN),
            regionId = j.optInt("region_id", 0),
            fuelLimit = if (j.has("fuel_limit") && !j.isNull("fuel_limit")) j.optInt("fuel_limit") else null,
            queue = j.optInt("queue", 0),
            prices = prices,
        )
    }

    /** Краткий текст ошибки: поле message или error из JSON, иначе начало body (до 120 символов). */
    internal fun shortBody(body: String): String = try {
        // Bodies that are not a JSON object, such as HTML, plain text or a JSON array, throw here
        // and fall through to the catch below.
        val obj = JSONObject(body)
        // A blank message falls back to error. For example, {"message":"","error":"Not found"}
        // gives "Not found", and if both are blank the raw body is used.
        val msg = obj.optString("message", "").ifBlank { obj.optString("error", "") }
        if (msg.isNotBlank()) msg.take(120) else body.take(120)
    } catch (e: Exception) {
        // Truncates the body at 120 characters, so a long error page yields only its first 120
        // characters.
        body.take(120)
    }

    // ========== Regions ==========

    suspend fun listRegions(context: Context?): ApiResult<List<Region>> = ioCall {
        listRegionsBlock(context)()
    }

    suspend fun updateNotifyRegion(regionId: Int?, context: Context?): ApiResult<User> = ioCall {
        updateNotifyRegionBlock(context, regionId)()
    }

    // ========== Media upload ==========

    suspend fun getMediaUploadUrl(type: String, ext: String, context: Context?): ApiResult<MediaUploadUrl> = ioCall {
        // Unlike getBlogUploadUrl, the parsed result has no key field, only the upload and public
        // URLs.
        getMediaUploadUrlBlock(type, ext, context)()
    }
}
