/*
 * Publishes a full blog post with an authenticated POST and returns a deferred block that runs it.
 * Sixteen constructor values are mapped onto snake_case JSON keys, with optional fields added only
 * when set. After a success check, the reply is parsed into a BlogPostFull.
 */
package ru.cyravik.app

import android.content.Context
import java.util.concurrent.Callable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private class CreateBlogPostCall(
    private val context: Context?,
    private val title: String,
    private val text: String,
    private val category: String,
    private val videoUrl: String?,
    private val videoDuration: Int?,
    private val videoThumbnail: String?,
    private val photos: List<String>,
    private val locationName: String?,
    private val locationDesc: String?,
    private val locationLat: Double?,
    private val locationLng: Double?,
    private val infoMileage: String?,
    private val infoWorkTime: String?,
    private val infoPartsCost: String?,
    private val infoDifficulty: String?,
) : Callable<HttpApi.BlogPostFull> {
    override fun call(): HttpApi.BlogPostFull {
        val body = JSONObject().apply {
            // Title, text and category are always sent, even when they are empty strings.
            put("title", title); put("text", text); put("category", category)
            // Each optional field from here on is left out only when it is null, so empty strings
            // are still sent.
            videoUrl?.let { put("video_url", it) }
            videoDuration?.let { put("video_duration", it) }
            videoThumbnail?.let { put("video_thumbnail", it) }
            // An empty photo list leaves the key out instead of sending [].
            if (photos.isNotEmpty()) put("photos", JSONArray(photos))
            locationName?.let { put("location_name", it) }
            locationDesc?.let { put("location_desc", it) }
            // Latitude and longitude are checked separately, so a post can carry one without the
            // other.
            locationLat?.let { put("location_lat", it) }
            locationLng?.let { put("location_lng", it) }
            infoMileage?.let { put("info_mileage", it) }
            infoWorkTime?.let { put("info_work_time", it) }
            infoPartsCost?.let { put("info_parts_cost", it) }
            infoDifficulty?.let { put("info_difficulty", it) }
        }
        val req = HttpApi.authedBuilder("${HttpApi.BASE_URL}/api/blog/posts", context).post(
            body.toString().toRequestBody(HttpApi.JSON)
        ).build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return HttpApi.parseBlogPostFull(JSONObject(s))
        }
    }
}

/**
 * Arguments are passed by position in constructor order, and many of them are String?, so swapping
 * two still compiles and only changes which JSON key each value lands under.
 */
internal fun createBlogPostBlock(
    context: Context?, title: String, text: String, category: String, videoUrl: String?, videoDuration: Int?,
    videoThumbnail: String?, photos: List<String>, locationName: String?, locationDesc: String?, locationLat: Double?,
    locationLng: Double?, infoMileage: String?, infoWorkTime: String?, infoPartsCost: String?, infoDifficulty: String?,
): () -> HttpApi.BlogPostFull =
    CreateBlogPostCall(
        context, title, text, category, videoUrl, videoDuration, videoThumbnail, photos, locationName, locationDesc,
        locationLat, locationLng, infoMileage, infoWorkTime, infoPartsCost, infoDifficulty,
    )::call
