package ru.cyravik.app

import android.content.Context

import org.json.JSONObject

/**
 * Лента блога: GET /api/blog/posts.
 * category добавляется в запрос, только если не пустая.
 */
private class GetBlogPosts(
    private val page: Int,
    private val perPage: Int,
    private val sort: String?,
    private val category: String?,
    private val context: Context?
) : () -> HttpApi.BlogFeed {
    override fun invoke(): HttpApi.BlogFeed {
        // Example: page=2, perPage=20, sort=new gives "...posts?page=2&per_page=20&sort=new".
        val sb = StringBuilder("${HttpApi.BASE_URL}/api/blog/posts?page=$page&per_page=$perPage")
        // A null sort leaves the parameter out, so the server's default applies.
        if (sort != null) sb.append("&sort=$sort")
        // A null or blank category leaves the parameter out, so the request carries only page,
        // per_page and sort.
        if (!category.isNullOrBlank()) sb.append("&category=$category")
        val req = HttpApi.authedBuilder(sb.toString(), context).get().build()
        HttpApi.client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw HttpApi.ApiException(r.code, "HTTP ${r.code}: ${HttpApi.shortBody(s)}")
            return HttpApi.parseBlogFeed(JSONObject(s))
        }
    }
}

internal fun getBlogPostsBlock(page: Int, perPage: Int, sort: String?, category: String?, context: Context?): () -> HttpApi.BlogFeed =
    GetBlogPosts(page, perPage, sort, category, context)
