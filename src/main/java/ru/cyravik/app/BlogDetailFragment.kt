/*
 * Shows one blog post: the fragment reads a post id from its arguments, fetches the post through
 * HttpApi once its view exists, and fills the text, optional info rows, location, category, stats,
 * video preview and photo strip from the result. The post id, the like and bookmark flags and the
 * ExoPlayer instance are fields shared by the load, toggle and lifecycle methods. Like and
 * bookmark flip their flag and redraw at once, then send the request and flip back if it fails.
 * The player is built only when the play button is tapped, paused in onPause and released in
 * onDestroyView.
 */
package ru.cyravik.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class BlogDetailFragment : Fragment() {

    /**
     * Stays 0 when the arguments lack the key, and loadPost then requests post 0.
     */
    private var postId: Long = 0
    private lateinit var playerView: PlayerView
    private lateinit var videoThumbnail: ImageView
    private lateinit var playButton: View
    private lateinit var photosContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var contentContainer: View
    /**
     * Null until the first tap on play and again after onDestroyView; playVideo releases any
     * existing instance before building a new one.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Local copy of the server flag, seeded by loadPost and flipped optimistically by toggleLike;
     * isBookmarked below works the same way with toggleBookmark.
     */
    private var isLiked = false
    private var isBookmarked = false
    private var videoUrl: String? = null
    private var photos: List<String> = emptyList()

    companion object {
        // Stores the id under the same key onCreate reads back; passing it through arguments lets
        // the id survive the system recreating the fragment.
        fun newInstance(postId: Long): BlogDetailFragment {
            val fragment = BlogDetailFragment()
            val args = Bundle()
            args.putLong("post_id", postId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            postId = it.getLong("post_id", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_blog_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Views are bound once into lateinit fields here, so any method touching them must run
        // after this point; loadPost is called last, after every field is bound.
        playerView = view.findViewById(R.id.video_player)
        videoThumbnail = view.findViewById(R.id.video_thumbnail)
        playButton = view.findViewById(R.id.play_button)
        photosContainer = view.findViewById(R.id.photos_container)
        progressBar = view.findViewById(R.id.progress_bar)
        contentContainer = view.findViewById(R.id.content_container)
        
        // Навигация
        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        
        // Кнопки действий
        view.findViewById<View>(R.id.btn_like).setOnClickListener {
            toggleLike()
        }
        
        view.findViewById<View>(R.id.btn_bookmark).setOnClickListener {
            toggleBookmark()
        }
        
        view.findViewById<View>(R.id.btn_share).setOnClickListener {
            share()
        }
        
        loadPost()
    }

    /**
     * Hides the content behind the progress bar, then fetches in the view lifecycle scope, so the
     * coroutine is cancelled with the view and the requireView calls inside do not outlive it. On
     * Err only the progress bar is hidden, so the content stays gone and a toast shows the
     * message.
     */
    private fun loadPost() {
        progressBar.visibility = View.VISIBLE
        contentContainer.visibility = View.GONE
        
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = HttpApi.getBlogPost(postId, requireContext())) {
                is HttpApi.ApiResult.Ok -> {
                    val post = result.value
                    progressBar.visibility = View.GONE
                    contentContainer.visibility = View.VISIBLE
                    
                    val titleTv = requireView().findViewById<TextView>(R.id.tv_title)
                    titleTv.text = post.title
                    
                    val contentTv = requireView().findViewById<TextView>(R.id.tv_content)
                    contentTv.text = post.text
                    
                    val authorName = requireView().findViewById<TextView>(R.id.tv_channel_name)
                    // Falls back to the fixed author label when either the author or its name is
                    // null.
                    authorName.text = post.author?.name ?: "Автор"
                    
                    val timeTv = requireView().findViewById<TextView>(R.id.tv_time)
                    timeTv.text = formatTimeAgo(post.createdAt)
                    
                    // Информация
                    post.info?.let { info ->
                        val infoContainer = requireView().findViewById<View>(R.id.info_container)
                        val mileageTv = requireView().findViewById<TextView>(R.id.tv_mileage)
                        val workTimeTv = requireView().findViewById<TextView>(R.id.tv_work_time)
                        val partsCostTv = requireView().findViewById<TextView>(R.id.tv_parts_cost)
                        val difficultyTv = requireView().findViewById<TextView>(R.id.tv_difficulty)
                        
                        // Each row is shown only for a non-blank field; rows skipped here keep the
                        // layout's visibility, while the container is shown whenever info is
                        // non-null.
                        if (!info.mileage.isNullOrBlank()) {
                            mileageTv.text = "🚗 ${info.mileage}"
                            mileageTv.visibility = View.VISIBLE
                        }
                        if (!info.workTime.isNullOrBlank()) {
                            workTimeTv.text = "⏱️ ${info.workTime}"
                            workTimeTv.visibility = View.VISIBLE
                        }
                        if (!info.partsCost.isNullOrBlank()) {
                            partsCostTv.text = "💰 ${info.partsCost}"
                            partsCostTv.visibility = View.VISIBLE
                        }
                        if (!info.difficulty.isNullOrBlank()) {
                            difficultyTv.text = "📊 ${info.difficulty}"
                            difficultyTv.visibility = View.VISIBLE
                        }
                        infoContainer.visibility = View.VISIBLE
                    }
                    
                    // Геолокация
                    post.location?.let { loc ->
                        if (!loc.name.isNullOrBlank()) {
                            val locationTv = requireView().findViewById<TextView>(R.id.tv_location)
                            locationTv.text = loc.name
                            requireView().findViewById<View>(R.id.location_container).visibility = View.VISIBLE
                        }
                    }
                    
                    // Категория
                    val categoryNames = mapOf(
                        "repair" to "🔧 Ремонт",
                        "experience" to "🚛 Опыт",
                        "parking" to "🅿️ Стоянка",
                        "tips" to "💡 Совет",
                        "reviews" to "⭐ Обзор"
                    )
                    requireView().findViewById<TextView>(R.id.tv_category).text = categoryNames[post.category] ?: "📝 Заметка"
                    
                    // Статистика
                    requireView().findViewById<TextView>(R.id.tv_likes).text = "${post.stats.likes}"
                    requireView().findViewById<TextView>(R.id.tv_comments).text = "${post.stats.comments}"
                    requireView().findViewById<TextView>(R.id.tv_views).text = "${post.stats.views}"
                    
                    // Состояние кнопок
                    isLiked = post.isLiked
                    isBookmarked = post.isBookmarked
                    updateLikeButton()
                    updateBookmarkButton()
                    
                    // Видео
                    if (!post.videoUrl.isNullOrBlank()) {
                        videoUrl = post.videoUrl
                        setupVideoPlayer(post.videoUrl, post.videoThumbnail)
                    } else {
                        playerView.visibility = View.GONE
                        videoThumbnail.visibility = View.GONE
                        playButton.visibility = View.GONE
                    }
                    
                    // Фото
                    if (!post.photos.isNullOrEmpty()) {
                        photos = post.photos
                        setupPhotos(post.photos)
                    } else {
                        photosContainer.visibility = View.GONE
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    progressBar.visibility = View.GONE
                    Toast.makeText(requireContext(), "❌ ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Prepares only the preview; no player exists until playButton is tapped. Thumbnail paths
     * starting with http are used as is, any other path gets the fixed media host prefixed.
     */
    private fun setupVideoPlayer(videoUrl: String, thumbnailUrl: String?) {
        playerView.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.video_thumbnail_container).visibility = View.VISIBLE
        
        // Показываем превью с кнопкой play
        if (!thumbnailUrl.isNullOrBlank()) {
            videoThumbnail.visibility = View.VISIBLE
            val fullThumbUrl = if (thumbnailUrl.startsWith("http")) thumbnailUrl else "https://media.example$thumbnailUrl"
            Glide.with(this).load(fullThumbUrl).into(videoThumbnail)
        }
        
        playButton.visibility = View.VISIBLE
        playButton.setOnClickListener {
            playVideo(videoUrl)
        }
    }

    private fun playVideo(videoUrl: String) {
        videoThumbnail.visibility = View.GONE
        playButton.visibility = View.GONE
        
        // Same prefix rule as the thumbnail: a relative path gets the media host in front.
        val fullVideoUrl = if (videoUrl.startsWith("http")) videoUrl else "https://media.example$videoUrl"
        
        // Освобождаем предыдущий плеер перед созданием нового
        exoPlayer?.release()
        exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
            playerView.player = this
            setMediaItem(MediaItem.fromUri(fullVideoUrl))
            prepare()
            playWhenReady = true
            
            // When playback ends the preview and play button come back, so the next tap rebuilds a
            // player through this method.
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        videoThumbnail.visibility = View.VISIBLE
                        playButton.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Rebuilds the strip from scratch; removeAllViews keeps a second call from duplicating tiles.
     */
    private fun setupPhotos(photos: List<String>) {
        if (photos.isEmpty()) {
            photosContainer.visibility = View.GONE
            return
        }
        
        photosContainer.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.photos_scroll).visibility = View.VISIBLE
        photosContainer.removeAllViews()
        
        // With 8 photos, 5 are shown and hiddenCount is 3; with 3 photos, hiddenCount is -2 and no
        // overflow tile is added.
        val maxPhotos = 5
        val displayedPhotos = if (photos.size > maxPhotos) photos.take(maxPhotos) else photos
        val hiddenCount = photos.size - maxPhotos
        
        displayedPhotos.forEachIndexed { index, photoUrl ->
            val fullPhotoUrl = if (photoUrl.startsWith("http")) photoUrl else "https://media.example$photoUrl"
            
            val imageView = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.photo_width),
                    resources.getDimensionPixelSize(R.dimen.photo_height)
                ).also { it.marginEnd = resources.getDimensionPixelSize(R.dimen.photo_margin) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(this).load(fullPhotoUrl).placeholder(R.drawable.placeholder_image).into(this)
                setOnClickListener {
                    Toast.makeText(requireContext(), "📷 Фото", Toast.LENGTH_SHORT).show()
                }
            }
            
            photosContainer.addView(imageView)
            
            // Index 4 is the fifth and last displayed photo; the "+N" tile is a separate view
            // appended after it with the same layout params, not an overlay on it.
            if (index == 4 && hiddenCount > 0) {
                // Показываем "+N"
                val hiddenView = TextView(requireContext()).apply {
                    layoutParams = imageView.layoutParams
                    text = "+$hiddenCount"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 24f
                    setTypeface(null, Typeface.BOLD)
                    setBackgroundColor(Color.parseColor("#99000000"))
                    setOnClickListener {
                        Toast.makeText(requireContext(), "📷 Все ${photos.size} фото", Toast.LENGTH_SHORT).show()
                    }
                }
                photosContainer.addView(hiddenView)
            }
        }
    }

    /**
     * Flips and redraws before the request so the tap feels instant; the request result only
     * matters on failure.
     */
    private fun toggleLike() {
        isLiked = !isLiked
        updateLikeButton()
        
        viewLifecycleOwner.lifecycleScope.launch {
            when (HttpApi.toggleBlogPostLike(postId, requireContext())) {
                is HttpApi.ApiResult.Ok -> {}
                is HttpApi.ApiResult.Err -> {
                    // Flips back on Err, restoring the state shown before the tap.
                    isLiked = !isLiked
                    updateLikeButton()
                }
            }
        }
    }

    /**
     * The inactive state uses a dimmer alpha of 0.7; updateBookmarkButton follows the same
     * pattern.
     */
    private fun updateLikeButton() {
        val likeTv = requireView().findViewById<TextView>(R.id.btn_like)
        likeTv.text = if (isLiked) "❤️" else "🤍"
        likeTv.alpha = if (isLiked) 1f else 0.7f
    }

    private fun toggleBookmark() {
        isBookmarked = !isBookmarked
        updateBookmarkButton()
        
        viewLifecycleOwner.lifecycleScope.launch {
            when (HttpApi.toggleBlogPostBookmark(postId, requireContext())) {
                is HttpApi.ApiResult.Ok -> {}
                is HttpApi.ApiResult.Err -> {
                    isBookmarked = !isBookmarked
                    updateBookmarkButton()
                }
            }
        }
    }

    private fun updateBookmarkButton() {
        val bookmarkTv = requireView().findViewById<TextView>(R.id.btn_bookmark)
        bookmarkTv.text = if (isBookmarked) "🔖" else "📑"
        bookmarkTv.alpha = if (isBookmarked) 1f else 0.7f
    }

    private fun share() {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // Shares only a fixed text; the post id is not included in the intent.
            putExtra(Intent.EXTRA_TEXT, "Посмотри этот пост в Cyravik!")
            type = "text/plain"
        }
        startActivity(Intent.createChooser(shareIntent, "Поделиться"))
    }

    /**
     * Parses without a zone, so the time is read in the device default zone; a parse failure or
     * null result returns the input unchanged.
     */
    private fun formatTimeAgo(isoDate: String): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val date = sdf.parse(isoDate)
            if (date != null) {
                // Example: a post 90 minutes old gives diff 5400000, which passes the hour check
                // and yields 5400000 / 3600000 = 1 by integer division, so "1 ч назад". A future
                // timestamp gives a negative diff and lands in the first branch.
                val diff = System.currentTimeMillis() - date.time
                when {
                    diff < 60000 -> "только что"
                    diff < 3600000 -> "${diff / 60000} мин назад"
                    diff < 86400000 -> "${diff / 3600000} ч назад"
                    diff < 604800000 -> "${diff / 86400000} д назад"
                    else -> SimpleDateFormat("dd MMM", Locale("ru", "RU")).format(date)
                }
            } else isoDate
        } catch (e: Exception) { isoDate }
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the player and its position, so playback can be resumed from the same
        // instance.
        exoPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing and nulling here matches the view's lifetime, since playerView belongs to the
        // destroyed view and a new view gets a fresh player only through a new play tap.
        exoPlayer?.release()
        exoPlayer = null
    }
}
