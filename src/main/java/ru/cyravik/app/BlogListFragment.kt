/*
 * Shows a blog screen with filter chips, a horizontal strip of channels, a row for the user's own
 * channel and a paged list of posts. onViewCreated looks up the views, wires the filters and both
 * lists, then starts the channel load and the first page of posts. The posts and channels lists
 * are shared by reference with their adapters, so each load changes them in place and then calls
 * notifyDataSetChanged. Paging state (currentPage, hasMorePages, loadJob) is advanced by the
 * scroll listener and reset by every filter tap. Taps open other screens by replacing
 * fragment_container and adding a back-stack entry.
 */
package ru.cyravik.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The adapters are inner classes, so they can call formatTimeAgo and reach the fragment's
 * resources. Fields other than the views outlive a destroyed view while the fragment sits on the
 * back stack.
 */
class BlogListFragment : Fragment() {

    /**
     * Handed as the same object to BlogPostAdapter, which reads it by position. It is changed only
     * inside loadPosts and addMockPosts, and each change is followed by notifyDataSetChanged.
     */
    private val posts = mutableListOf<HttpApi.BlogPostItem>()
    private lateinit var postAdapter: BlogPostAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var myChannelAdapter: MyChannelAdapter
    private lateinit var rvPosts: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvMyChannels: RecyclerView
    private lateinit var channelsContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    /**
     * Null until getMyBlogChannel returns Ok. The create button reads it at tap time, so a tap
     * before that call finishes opens channel creation.
     */
    private var myChannel: HttpApi.BlogChannel? = null

    /**
     * Set only for the "repair" and "reviews" chips, and null for the sort chips.
     */
    private var currentCategory: String? = null
    private var currentSort = "popular"
    /**
     * The next page to request: 1 after a refresh, and one higher after each successful response.
     */
    private var currentPage = 1
    /**
     * This blocks overlapping page requests, since onScrolled fires many times while the list moves.
     * A load counts until it ends or is cancelled (by a refresh, or with the view).
     */
    private val isLoading get() = loadJob?.isActive == true
    /** The running load, cancelled when a refresh replaces it. */
    private var loadJob: Job? = null
    /**
     * Cleared when a response reports its page as the last one, which stops scroll-driven paging
     * until the next refresh.
     */
    private var hasMorePages = true

    /**
     * Shared by reference with ChannelAdapter, in the same way as posts.
     */
    private val channels = mutableListOf<HttpApi.BlogChannel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_blog_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit view fields must be set here before setupChannelsRecycler,
        // setupPostsRecycler or loadPosts read them, or the read throws.
        rvPosts    = view.findViewById(R.id.rv_posts)
        rvChannels = view.findViewById(R.id.rv_channels)
        rvMyChannels = view.findViewById(R.id.rv_my_channels)
        channelsContainer = view.findViewById(R.id.channels_container)
        progressBar = view.findViewById(R.id.progress_bar)
        tvEmpty    = view.findViewById(R.id.tv_empty)

        // Кнопка назад
        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<View>(R.id.btn_create).setOnClickListener {
            // Non-null means the user already has a channel, so the button opens post creation,
            // otherwise channel creation.
            if (myChannel != null) {
                // Создать заметку в канале
                val fragment = BlogCreateFragment.newInstance()
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            } else {
                // Создать канал
                val fragment = BlogCreateChannelFragment.newInstance()
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Фильтры
        setupFilters(view)

        // RecyclerView каналов
        setupChannelsRecycler()

        // RecyclerView постов
        setupPostsRecycler()

        // Загружаем данные
        loadChannels()
        // Both loads run at the same time in the view's lifecycle scope, so their results can
        // arrive in either order.
        loadPosts(refresh = true)
    }

    private fun setupFilters(view: View) {
        // Chip view id paired with the filter value that the click handler turns into category or
        // sort.
        val filters = listOf(
            R.id.filter_popular to "popular",
            R.id.filter_new to "new",
            R.id.filter_subscriptions to "subscriptions",
            R.id.filter_repair to "repair",
            R.id.filter_reviews to "reviews"
        )

        filters.forEach { (viewId, value) ->
            view.findViewById<View>(viewId).setOnClickListener {
                // Every chip is first reset to inactive, so exactly one chip looks active after a
                // tap.
                filters.forEach { (id, _) ->
                    val chip = view.findViewById<TextView>(id)
                    chip.setBackgroundResource(R.drawable.chip_inactive)
                    chip.setTextColor(resources.getColor(R.color.text_secondary))
                }
                val active = view.findViewById<TextView>(viewId)
                active.setBackgroundResource(R.drawable.chip_active)
                active.setTextColor(Color.WHITE)

                // Example: "repair" sets category "repair" with sort "popular", and "new" clears
                // the category and sets sort "new".
                when (value) {
                    "subscriptions" -> {
                        // This branch leaves category and sort unchanged, so the refresh below
                        // fetches the previously chosen filter again.
                        Toast.makeText(requireContext(), "📡 Подписки — скоро!", Toast.LENGTH_SHORT).show()
                    }
                    "repair", "reviews" -> { currentCategory = value; currentSort = "popular" }
                    else -> { currentCategory = null; currentSort = value }
                }
                // A load still running is cancelled, so the new filter is always fetched.
                loadPosts(refresh = true)
            }
        }

        // Активируем первый фильтр
        view.findViewById<TextView>(R.id.filter_popular).apply {
            // Matches the initial currentSort of "popular", so the highlighted chip agrees with
            // the first request.
            setBackgroundResource(R.drawable.chip_active)
            setTextColor(Color.WHITE)
        }
    }

    private fun setupChannelsRecycler() {
        rvChannels.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        channelAdapter = ChannelAdapter(channels) { channel ->
            Toast.makeText(requireContext(), "📢 Канал: ${channel.name}", Toast.LENGTH_SHORT).show()
        }
        rvChannels.adapter = channelAdapter

        // Мой канал
        rvMyChannels.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // On a first view myChannel is still null here, so the list starts empty. When the view is
        // rebuilt from the back stack, the earlier value is shown until loadChannels installs a
        // new adapter.
        myChannelAdapter = MyChannelAdapter(myChannel?.let { listOf(it) } ?: emptyList()) { channel ->
            // Открыть мой канал
            val fragment = BlogMyChannelFragment.newInstance()
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit()
        }
        rvMyChannels.adapter = myChannelAdapter
    }

    private fun setupPostsRecycler() {
        rvPosts.layoutManager = LinearLayoutManager(requireContext())
        // Each tap opens the detail screen with the tapped post's fields.
        postAdapter = BlogPostAdapter(posts) { post ->
            // Открыть детальную страницу заметки
            val fragment = BlogDetailFragment.newInstance(post.id)
            // Передаём данные через Bundle
            val args = Bundle().apply {
                // "post_id" is put again because the Bundle set below replaces any arguments the
                // fragment already had.
                putLong("post_id", post.id)
                putString("title", post.title)
                putString("text", post.textPreview)
                putString("category", post.category)
                putString("video_url", post.videoThumbnail)
                putString("author_name", post.author?.name)
                putInt("likes", post.stats.likes)
                putInt("comments", post.stats.comments)
                putInt("views", post.stats.views)
                putString("time", formatTimeAgo(post.createdAt))
                // ArrayList is needed because putStringArrayList accepts only that type.
                putStringArrayList("photos", ArrayList(post.photos))
            }
            // Setting arguments replaces the whole Bundle on the fragment.
            fragment.arguments = args
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit()
        }
        rvPosts.adapter = postAdapter

        // Скролл — загрузка следующей страницы
        rvPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because setupPostsRecycler installs a LinearLayoutManager just
                // above.
                val layoutManager = rvPosts.layoutManager as LinearLayoutManager
                val totalItems = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()

                // Fires when one of the last three rows is visible. With 20 rows that means
                // position 17 or later. With an empty list, -1 >= -3 also passes, and hasMorePages
                // then decides.
                if (!isLoading && hasMorePages && lastVisible >= totalItems - 3) {
                    loadPosts(refresh = false)
                }
            }
        })
    }

    // === Загрузка каналов ===

    private fun loadChannels() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Загружаем мой канал
            val myChannelResult = HttpApi.getMyBlogChannel(requireContext())
            when (myChannelResult) {
                is HttpApi.ApiResult.Ok -> {
                    myChannel = myChannelResult.value
                }
                is HttpApi.ApiResult.Err -> {
                    myChannel = null
                }
            }

            // Обновляем мой канал
            val myChannelSection = requireView().findViewById<LinearLayout>(R.id.my_channels_container)

            // The own-channel section is shown only when a channel came back, and a new adapter
            // replaces the one built in setupChannelsRecycler.
            if (myChannel != null) {
                myChannelSection.visibility = View.VISIBLE
                myChannelAdapter = MyChannelAdapter(listOf(myChannel!!)) { channel ->
                    val fragment = BlogMyChannelFragment.newInstance()
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit()
                }
                rvMyChannels.adapter = myChannelAdapter
            } else {
                myChannelSection.visibility = View.GONE
            }

            // Загружаем все каналы
            val result = HttpApi.getBlogChannels(requireContext())
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    // Cleared before adding, so a repeated load does not duplicate entries.
                    channels.clear()
                    channels.addAll(result.value)
                    channelAdapter.notifyDataSetChanged()
                }
                is HttpApi.ApiResult.Err -> {
                    // Заглушка
                    channels.clear()
                    // On any error the strip shows these three fixed channels instead.
                    channels.add(HttpApi.BlogChannel(1, "Автопоиск", null, 42, 1200))
                    channels.add(HttpApi.BlogChannel(2, "Дмитрий", null, 15, 380))
                    channels.add(HttpApi.BlogChannel(3, "Сергей", null, 8, 150))
                    channelAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    // === Загрузка постов ===

    private fun loadPosts(refresh: Boolean) {
        // While a request is in flight paging calls are dropped; a refresh cancels it instead.
        // Paging calls also stop once the last page is reached.
        if (isLoading && !refresh) return
        if (!refresh && !hasMorePages) return

        // A refresh starts again from page 1 and allows paging again.
        if (refresh) {
            currentPage = 1
            hasMorePages = true
        }

        if (refresh) {
            // Only a refresh shows the spinner; a paging load adds rows silently.
            progressBar.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
        }

        // After the guards above, a running job can only be here on a refresh, and cancelling it
        // keeps a stale page from landing after the reset.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // Reads currentCategory, currentSort and currentPage when the coroutine starts, so
            // values set just before the call are the ones used.
            val result = HttpApi.getBlogPosts(
                page = currentPage,
                perPage = 20,
                category = currentCategory,
                sort = currentSort,
                context = requireContext()
            )

            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    // A refresh replaces the list; so does a failed one, with the two fixed posts.
                    if (refresh) posts.clear()
                    // A paging load appends after the rows already shown.
                    posts.addAll(result.value.posts)
                    // Example: page 2 of 3 keeps paging on, and page 3 of 3 turns it off.
                    hasMorePages = result.value.page < result.value.pages
                    currentPage++
                    postAdapter.notifyDataSetChanged()
                    // The empty message is decided only after a successful response.
                    tvEmpty.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
                }
                is HttpApi.ApiResult.Err -> {
                    // A failed paging load leaves currentPage unchanged, so the next scroll near
                    // the end asks for the same page again.
                    Toast.makeText(requireContext(), "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                    if (refresh) {
                        posts.clear()
                        addMockPosts()
                        postAdapter.notifyDataSetChanged()
                    }
                }
            }
            // Runs after both branches, so the spinner is hidden whether the load succeeded or
            // failed.
            progressBar.visibility = View.GONE
        }
    }

    private fun addMockPosts() {
        // Has a videoDuration, so the list shows it with a play button and duration instead of a
        // photo count.
        posts.add(HttpApi.BlogPostItem(
            id = 1,
            author = HttpApi.BlogAuthor(1, "Алексей", null),
            title = "Замена сцепления на Volvo FH",
            textPreview = "Наконец-то добрался до замены сцепления. Рассказываю, что понадобилось и с какими сложностями столкнулся.",
            category = "repair",
            videoThumbnail = "https://images.unsplash.com/photo-1601584115197-04ecc0da31d7?w=600&h=400&fit=crop",
            videoDuration = 596,
            photos = listOf("https://images.unsplash.com/photo-1601584115197-04ecc0da31d7?w=800"),
            photoExtraCount = 3,
            stats = HttpApi.BlogStats(128, 34, 2100),
            createdAt = "2026-07-10T14:00:00"
        ))
        // Has no videoDuration, so it shows a photo count of 1/3 (one photo plus two extra).
        posts.add(HttpApi.BlogPostItem(
            id = 2,
            author = HttpApi.BlogAuthor(2, "Дмитрий", null),
            title = "Отличная стоянка на М4 Дон",
            textPreview = "Чисто, душ, кафе, охрана. Остановился тут на ночь — всё понравилось.",
            category = "parking",
            videoThumbnail = null,
            videoDuration = null,
            photos = listOf("https://images.unsplash.com/photo-1519003722824-194d4455a60c?w=800"),
            photoExtraCount = 2,
            stats = HttpApi.BlogStats(96, 27, 1300),
            createdAt = "2026-07-10T10:00:00"
        ))
    }

    /**
     * The age in whole hours since the ISO time, read in the device's default zone: under 2 hours
     * (or a time ahead of the clock) gives "только что", under 24 "N ч. назад", else "N д. назад".
     * A string that does not parse is returned unchanged.
     */
    private fun formatTimeAgo(isoDate: String): String {
        try {
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoDate)
            if (date != null) {
                // Integer division drops the remainder. Example: 3 h 59 min gives 3, which is "3
                // ч. назад", and 50 hours gives "2 д. назад".
                val hours = ((System.currentTimeMillis() - date.time) / 3600000).toInt()
                return when {
                    hours < 2 -> "только что"
                    hours < 24 -> "$hours ч. назад"
                    else -> "${hours / 24} д. назад"
                }
            }
        } catch (_: Exception) {}
        // Reached when parsing throws or yields null, so raw text ends up in the list row or the
        // detail arguments.
        return isoDate
    }

    // === Адаптер постов ===

    inner class BlogPostAdapter(
        private val items: List<HttpApi.BlogPostItem>,
        private val onClick: (HttpApi.BlogPostItem) -> Unit
    ) : RecyclerView.Adapter<BlogPostAdapter.VH>() {

        /**
         * Looks every view up once when the row is created, so binding does no findViewById calls.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val thumbnail: ImageView = view.findViewById(R.id.img_thumbnail)
            val playButton: View = view.findViewById(R.id.play_button)
            val duration: TextView = view.findViewById(R.id.tv_duration)
            val photoCount: TextView = view.findViewById(R.id.tv_photo_count)
            val avatar: ImageView = view.findViewById(R.id.img_avatar)
            val authorName: TextView = view.findViewById(R.id.tv_author_name)
            val authorLocation: TextView = view.findViewById(R.id.tv_author_location)
            val time: TextView = view.findViewById(R.id.tv_time)
            val title: TextView = view.findViewById(R.id.tv_title)
            val category: TextView = view.findViewById(R.id.tv_category)
            val preview: TextView = view.findViewById(R.id.tv_preview)
            val likes: TextView = view.findViewById(R.id.tv_likes)
            val comments: TextView = view.findViewById(R.id.tv_comments)
            val views: TextView = view.findViewById(R.id.tv_views)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_blog_post, parent, false)
            return VH(view)
        }

        /**
         * Every view field is set on each bind, because a recycled row still carries the values of
         * the post it showed before.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]

            // Автор
            holder.authorName.text = item.author?.name ?: "Автор"
            // The location text is always cleared, so it never shows a value left over from a
            // recycled row.
            holder.authorLocation.text = ""
            holder.time.text = formatTimeAgo(item.createdAt)

            // Заголовок
            holder.title.text = item.title
            holder.preview.text = item.textPreview

            // Категория
            holder.category.text = when (item.category) {
                "repair" -> "🔧 Ремонт"
                "parking" -> "🅿️ Стоянки"
                "experience" -> "💡 Опыт"
                "tips" -> "📋 Советы"
                "reviews" -> "⭐ Отзывы"
                else -> "📝 Заметка"
            }

            // Статистика
            holder.likes.text = "❤️ ${item.stats.likes}"
            holder.comments.text = "💬 ${item.stats.comments}"
            holder.views.text = "👁️ ${formatViews(item.stats.views)}"

            // Видео: миниатюра + плей + длительность
            val isVideo = item.videoDuration != null
            // "Video" is decided by videoDuration alone, not by whether videoThumbnail is set.
            holder.playButton.visibility = if (isVideo) View.VISIBLE else View.GONE
            holder.duration.visibility = if (isVideo) View.VISIBLE else View.GONE
            if (isVideo) {
                // The !! cannot fail here because isVideo checked videoDuration for null.
                holder.duration.text = formatDuration(item.videoDuration!!)
            }

            // Миниатюра (видео или первое фото)
            val thumbUrl = item.videoThumbnail ?: item.photos.firstOrNull()
            // The video thumbnail is preferred, then the first photo. Null or blank falls to the
            // placeholder branch.
            if (!thumbUrl.isNullOrBlank()) {
                Glide.with(holder.thumbnail).load(thumbUrl).centerCrop()
                    .placeholder(R.drawable.placeholder_image).into(holder.thumbnail)
            } else {
                // A recycled row drops the earlier post's picture and any load still running for it.
                Glide.with(holder.thumbnail).clear(holder.thumbnail)
                holder.thumbnail.setImageResource(R.drawable.placeholder_image)
            }

            // Фото: количество
            val totalPhotos = item.photos.size + item.photoExtraCount
            // Example: one photo plus photoExtraCount 3 shows "1/4". Video posts never show the
            // count.
            if (totalPhotos > 0 && !isVideo) {
                holder.photoCount.visibility = View.VISIBLE
                holder.photoCount.text = "1/$totalPhotos"
                if (item.photos.isNotEmpty()) {
                    // For non-video posts this second load targets the same view and replaces the
                    // request above, so the first photo wins over videoThumbnail.
                    Glide.with(holder.thumbnail).load(item.photos.first()).centerCrop()
                        .placeholder(R.drawable.placeholder_image).into(holder.thumbnail)
                }
            } else {
                holder.photoCount.visibility = View.GONE
            }

            // Аватар
            if (!item.author?.photoUrl.isNullOrBlank()) {
                // Posts with no author, or with a blank photo URL, get the placeholder instead.
                Glide.with(holder.avatar).load(item.author?.photoUrl)
                    .circleCrop().placeholder(R.drawable.ic_avatar_placeholder).into(holder.avatar)
            } else {
                Glide.with(holder.avatar).clear(holder.avatar)
                holder.avatar.setImageResource(R.drawable.ic_avatar_placeholder)
            }

            // Клик
            holder.itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Reads the shared list's current size, so the count follows the latest change.
         */
        override fun getItemCount() = items.size

        /**
         * Example: 596 seconds gives 9 minutes and 56 seconds, shown as "9:56". 59 seconds shows
         * as "0:59".
         */
        private fun formatDuration(seconds: Int): String {
            val m = seconds / 60
            val s = seconds % 60
            return "%d:%02d".format(m, s)
        }

        /**
         * Example: 2100 gives "2.1K". The decimal separator follows the device's default locale.
         */
        private fun formatViews(v: Int): String = when {
            v >= 1_000_000 -> "%.1fM".format(v / 1_000_000.0)
            v >= 1_000 -> "%.1fK".format(v / 1_000.0)
            else -> v.toString()
        }
    }

    // === Адаптер каналов ===

    inner class ChannelAdapter(
        private val items: List<HttpApi.BlogChannel>,
        private val onClick: (HttpApi.BlogChannel) -> Unit
    ) : RecyclerView.Adapter<ChannelAdapter.VH>() {

        /**
         * Looks the channel row views up once, when the row is created.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val avatar: ImageView = view.findViewById(R.id.img_channel_avatar)
            val name: TextView = view.findViewById(R.id.tv_channel_name)
            val indicator: View = view.findViewById(R.id.new_indicator)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel, parent, false)
            return VH(view)
        }

        /**
         * The new-post indicator is always hidden, whatever channel is bound.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            holder.indicator.visibility = View.GONE

            // A blank or null photo URL clears any pending load and shows the channel placeholder.
            if (!item.photoUrl.isNullOrBlank()) {
                Glide.with(holder.avatar).load(item.photoUrl)
                    .circleCrop().placeholder(R.drawable.ic_channel_placeholder).into(holder.avatar)
            } else {
                Glide.with(holder.avatar).clear(holder.avatar)
                holder.avatar.setImageResource(R.drawable.ic_channel_placeholder)
            }
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
