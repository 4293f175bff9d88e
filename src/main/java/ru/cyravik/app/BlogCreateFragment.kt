/*
 * A screen for composing a blog post: title, text, a category, three optional info fields, up to
 * ten photos and an optional video. Pickers started through activity-result launchers fill
 * videoUri and photoUris, and the preview methods redraw the media area from that state after each
 * change. publishPost checks the form, then in the view's lifecycle scope uploads each file
 * through uploadMedia and passes the returned public URLs to HttpApi.createBlogPost. On success
 * the screen pops itself off the back stack. The launchers are created as fields because
 * registerForActivityResult has to be called before the fragment is created.
 */
package ru.cyravik.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class BlogCreateFragment : Fragment() {

    // Вьюхи
    private lateinit var mediaContainer: View
    /**
     * These views are bound in initViews from onViewCreated. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emptyMedia: View
    private lateinit var videoPreviewContainer: View
    private lateinit var videoThumbnail: ImageView
    private lateinit var videoDuration: TextView
    private lateinit var btnRemoveVideo: View
    private lateinit var photosScroll: View
    private lateinit var photosContainer: LinearLayout
    private lateinit var spinnerCategory: Spinner
    private lateinit var etTitle: EditText
    private lateinit var etContent: EditText
    private lateinit var etMileage: EditText
    private lateinit var etWorkTime: EditText
    private lateinit var etPartsCost: EditText
    private lateinit var tvLocation: TextView
    private lateinit var progressBar: ProgressBar

    // Состояние
    private var videoUri: Uri? = null
    /**
     * Whole seconds, with the fraction dropped. It stays 0 when the length can't be read, and it
     * is sent only when a video was uploaded.
     */
    private var videoDurationSeconds: Int = 0
    /**
     * Kept at no more than 10 by the picker callback. The list order is the upload order, which
     * gives the names photo_1 to photo_n.
     */
    private val photoUris: MutableList<Uri> = mutableListOf()
    private var locationName: String? = null
    private var locationLat: Double? = null
    private var locationLng: Double? = null

    // Категории
    private val categories = listOf(
        "experience" to "💡 Опыт",
        "repair" to "🔧 Ремонт",
        "parking" to "🅿️ Стоянки",
        "tips" to "📋 Советы",
        "reviews" to "⭐ Отзывы"
    )

    // Лаунчер для видео
    private val pickVideoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A result with no URI leaves the previous video untouched. Picking again replaces
            // videoUri.
            val uri = result.data?.data ?: return@registerForActivityResult
            videoUri = uri
            // Получаем длительность видео
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(requireContext(), uri)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The metadata value is a millisecond string. For example, "95500" becomes 95500 /
                // 1000 = 95 seconds, which the preview shows as 1:35.
                videoDurationSeconds = (duration?.toLongOrNull() ?: 0L).toInt() / 1000
            } catch (e: Exception) {
                // Any failure while reading metadata keeps the video but shows 0:00.
                videoDurationSeconds = 0
            } finally {
                // The retriever is released in finally, so it is freed even after a failed read.
                retriever.release()
            }
            showVideoPreview(uri)
        }
    }

    // Лаунчер для фото (множественный выбор)
    private val pickPhotosLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // When several items are picked they come in clipData. A single pick may only fill
            // data, so both are checked.
            val clipData = result.data?.clipData
            val singleUri = result.data?.data

            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    // Items past the cap are dropped without notice. With 8 photos already held
                    // and 5 picked, only the first 2 are added.
                    if (uri != null && photoUris.size < 10) {
                        photoUris.add(uri)
                    }
                }
            } else if (singleUri != null && photoUris.size < 10) {
                photoUris.add(singleUri)
            }
            // The rebuild runs even when nothing was added. A picked video keeps its preview.
            showPhotosPreview()
        }
    }

    // Лаунчер для разрешений
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        if (permissions.values.all { it }) {
            // The picker opens only when every requested permission was granted. One refusal shows
            // the toast instead.
            openPhotoPicker()
        } else {
            Toast.makeText(requireContext(), "❌ Нужен доступ к файлам", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun newInstance(): BlogCreateFragment {
            return BlogCreateFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_blog_create, container, false)
    }

    /**
     * initViews has to run first, because setupClickListeners reads btnRemoveVideo and the spinner
     * setup needs its view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setupCategorySpinner()
        setupClickListeners()
    }

    private fun initViews(view: View) {
        mediaContainer = view.findViewById(R.id.media_container)
        emptyMedia = view.findViewById(R.id.empty_media)
        videoPreviewContainer = view.findViewById(R.id.video_preview_container)
        videoThumbnail = view.findViewById(R.id.video_thumbnail)
        videoDuration = view.findViewById(R.id.video_duration)
        btnRemoveVideo = view.findViewById(R.id.btn_remove_video)
        photosScroll = view.findViewById(R.id.photos_scroll)
        photosContainer = view.findViewById(R.id.photos_container)
        spinnerCategory = view.findViewById(R.id.spinner_category)
        etTitle = view.findViewById(R.id.et_title)
        etContent = view.findViewById(R.id.et_content)
        etMileage = view.findViewById(R.id.et_mileage)
        etWorkTime = view.findViewById(R.id.et_work_time)
        etPartsCost = view.findViewById(R.id.et_parts_cost)
        tvLocation = view.findViewById(R.id.tv_location)
        progressBar = view.findViewById(R.id.progress_bar)
    }

    private fun setupCategorySpinner() {
        // Spinner positions match the indexes in categories. publishPost uses the selected
        // position to look up the category key.
        val categoryNames = categories.map { it.second }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, categoryNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCategory.adapter = adapter
    }

    private fun setupClickListeners() {
        // Closing drops everything entered or picked, with no prompt.
        requireView().findViewById<View>(R.id.btn_close).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        requireView().findViewById<View>(R.id.btn_publish).setOnClickListener {
            publishPost()
        }

        requireView().findViewById<View>(R.id.btn_pick_video).setOnClickListener {
            openVideoPicker()
        }

        requireView().findViewById<View>(R.id.btn_pick_photos).setOnClickListener {
            checkPermissionsAndOpenPhotos()
        }

        // After the video is removed, the photo strip is shown if photos remain. Otherwise the
        // empty placeholder comes back.
        btnRemoveVideo.setOnClickListener {
            videoUri = null
            if (photoUris.isEmpty()) showEmptyMedia() else showPhotosPreview()
        }

        requireView().findViewById<View>(R.id.btn_add_location).setOnClickListener {
            Toast.makeText(requireContext(), "🗺️ Выбор локации — скоро!", Toast.LENGTH_SHORT).show()
        }
    }

    // ========== VIDEO ==========
    private fun openVideoPicker() {
        // ACTION_PICK on the external video collection. The result goes to pickVideoLauncher.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        pickVideoLauncher.launch(intent)
    }

    // ========== PHOTOS ==========
    private fun checkPermissionsAndOpenPhotos() {
        // Android 13 and later ask for READ_MEDIA_IMAGES, and older versions ask for
        // READ_EXTERNAL_STORAGE. In both cases the picker opens at once if the permission is held,
        // or else after permissionLauncher grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED) {
                openPhotoPicker()
            } else {
                permissionLauncher.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            }
        } else {
            // Android 12 и ниже
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                openPhotoPicker()
            } else {
                permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }
    }

    private fun openPhotoPicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        // Allowing multiple selection is why the photo callback reads clipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        pickPhotosLauncher.launch(intent)
    }

    // ========== PREVIEW ==========
    private fun showVideoPreview(uri: Uri) {
        emptyMedia.visibility = View.GONE
        videoPreviewContainer.visibility = View.VISIBLE
        // A strip of photos picked earlier stays visible next to the new video.
        photosScroll.visibility = if (photoUris.isEmpty()) View.GONE else View.VISIBLE

        // Загружаем превью миниатюры
        Glide.with(this)
            .load(uri)
            .centerCrop()
            .into(videoThumbnail)

        // Показываем длительность
        videoDuration.text = formatDuration(videoDurationSeconds)
    }

    /**
     * Rebuilds the whole strip from photoUris on every call, so it is the single way the strip
     * reflects add and remove.
     */
    private fun showPhotosPreview() {
        emptyMedia.visibility = View.GONE
        videoPreviewContainer.visibility = if (videoUri != null) View.VISIBLE else View.GONE
        photosScroll.visibility = View.VISIBLE
        // Clearing first keeps tiles from piling up across rebuilds.
        photosContainer.removeAllViews()

        for (uri in photoUris) {
            val imageView = ImageView(requireContext())
            val params = LinearLayout.LayoutParams(
                imageView.resources.getDimensionPixelSize(R.dimen.photo_width),
                imageView.resources.getDimensionPixelSize(R.dimen.photo_height)
            )
            params.marginEnd = imageView.resources.getDimensionPixelSize(R.dimen.photo_margin)
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            // Tying Glide to the ImageView links each load to that view, so removeAllViews on the
            // next rebuild leaves nothing loading into a detached tile.
            Glide.with(imageView)
                .load(uri)
                .centerCrop()
                .into(imageView)

            // Удаление по долгому нажатию
            imageView.setOnLongClickListener {
                // Removes the first Uri equal to this one and redraws. If the list becomes empty,
                // the strip stays visible with only a "+10" tile.
                photoUris.remove(uri)
                showPhotosPreview()
                true
            }

            photosContainer.addView(imageView)
        }

        // Кнопка добавить ещё (если < 10)
        if (photoUris.size < 10) {
            val addBtn = TextView(requireContext())
            val params = LinearLayout.LayoutParams(
                addBtn.resources.getDimensionPixelSize(R.dimen.photo_width),
                addBtn.resources.getDimensionPixelSize(R.dimen.photo_height)
            )
            addBtn.layoutParams = params
            // The tile shows how many slots are left, so 7 photos give "+3". Tapping it goes
            // through the permission check again.
            addBtn.text = "+" + (10 - photoUris.size)
            addBtn.setTextColor(addBtn.resources.getColor(R.color.text_secondary))
            addBtn.gravity = android.view.Gravity.CENTER
            addBtn.setBackgroundColor(0x33333333)
            addBtn.setOnClickListener { checkPermissionsAndOpenPhotos() }
            photosContainer.addView(addBtn)
        }
    }

    private fun showEmptyMedia() {
        emptyMedia.visibility = View.VISIBLE
        videoPreviewContainer.visibility = View.GONE
        photosScroll.visibility = View.GONE
    }

    private fun formatDuration(seconds: Int): String {
        // For 95 this gives "1:35". There is no hours field, so 3725 gives "62:05".
        val mins = seconds / 60
        val secs = seconds % 60
        return String.format("%d:%02d", mins, secs)
    }

    // ========== PUBLISH ==========
    private fun publishPost() {
        // Both fields are trimmed, so text made only of spaces counts as empty.
        val title = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()

        if (title.isEmpty()) {
            etTitle.error = "Введите заголовок"
            return
        }

        if (content.isEmpty()) {
            etContent.error = "Введите текст поста"
            return
        }

        // A post needs at least one photo or the video.
        if (videoUri == null && photoUris.isEmpty()) {
            Toast.makeText(requireContext(), "❌ Добавьте фото или видео", Toast.LENGTH_SHORT).show()
            return
        }

        // Показываем прогресс
        progressBar.visibility = View.VISIBLE
        // The button stays disabled until the finally block runs, so a second tap can't start a
        // parallel publish.
        requireView().findViewById<View>(R.id.btn_publish).isEnabled = false

        // The coroutine belongs to the view lifecycle. Leaving the screen cancels it between
        // suspension points, including during an upload.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The category key is read from the current spinner position, for example position
                // 1 gives "repair".
                val categoryId = categories[spinnerCategory.selectedItemPosition].first

                Toast.makeText(requireContext(), "⏳ Загрузка...", Toast.LENGTH_SHORT).show()

                // Each photo, then the video, is uploaded in turn; the first failure throws and
                // ends in the catch below, so nothing is posted and the form stays.
                val photoUrls = photoUris.mapIndexed { i, uri -> uploadMedia(uri, "photo_${i + 1}", "image/jpeg") }
                // The video is uploaded only after all the photos have succeeded.
                val videoUrl = videoUri?.let { uploadMedia(it, "video", "video/mp4") }

                val result = HttpApi.createBlogPost(
                    title = title,
                    text = content,
                    category = categoryId,
                    videoUrl = videoUrl,
                    videoDuration = if (videoUrl != null) videoDurationSeconds else null,
                    photos = photoUrls,
                    locationName = locationName,
                    locationLat = locationLat,
                    locationLng = locationLng,
                    // Empty info fields are left out of the post.
                    infoMileage = etMileage.text.toString().trim().ifEmpty { null },
                    infoWorkTime = etWorkTime.text.toString().trim().ifEmpty { null },
                    infoPartsCost = etPartsCost.text.toString().trim().ifEmpty { null },
                    context = requireContext()
                )
                when (result) {
                    is HttpApi.ApiResult.Ok -> {
                        Toast.makeText(requireContext(), "✅ Пост опубликован!", Toast.LENGTH_SHORT).show()
                        // The form is left only after the server accepts the post.
                        parentFragmentManager.popBackStack()
                    }
                    is HttpApi.ApiResult.Err -> {
                        // An API error keeps the form and the picked media, so publishing can be
                        // tried again.
                        Toast.makeText(requireContext(), "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: CancellationException) {
                // The screen was left while publishing: nothing to report.
                throw e
            } catch (e: Exception) {
                // Upload failures arrive here as IOException, so their message is the one shown,
                // for example "Загрузка файла: HTTP 403".
                Toast.makeText(requireContext(), "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block restores the progress bar and button on both success and
                // error, and after leaving, when the view is gone.
                progressBar.visibility = View.GONE
                view?.findViewById<View>(R.id.btn_publish)?.isEnabled = true
            }
        }
    }

    /**
     * Uploads one picked file: HttpApi.getBlogUploadUrl gives an upload_url, the file's bytes are
     * PUT there as they are (no auth headers; the URL itself grants the upload), and the returned
     * public_url is what the post refers to. The type comes from the content resolver, or
     * [fallbackType] when it knows none. An API or upload error throws with its message.
     */
    private suspend fun uploadMedia(uri: Uri, name: String, fallbackType: String): String {
        // The context is taken once, before any suspension, and reused after the IO switch.
        val ctx = requireContext()
        val type = ctx.contentResolver.getType(uri) ?: fallbackType
        // The file extension comes from the final type. For "image/jpeg", MimeTypeMap gives "jpg".
        // For a type it doesn't know, such as "video/x-foo", the part after the slash is used,
        // giving "x-foo".
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: type.substringAfter('/')
        // The name passed on is, for example, "video.mp4". An Err result becomes an IOException,
        // which ends the whole publish in its catch.
        val target = when (val r = HttpApi.getBlogUploadUrl("$name.$ext", type, ctx)) {
            is HttpApi.ApiResult.Ok -> r.value
            is HttpApi.ApiResult.Err -> throw IOException(r.message)
        }
        // Reading the file and the blocking execute call run on the IO dispatcher, off the main
        // thread.
        withContext(Dispatchers.IO) {
            // The whole file is read into memory before sending. A null stream from the resolver
            // fails the upload.
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Не удалось прочитать файл")
            val req = Request.Builder().url(target.uploadUrl).put(bytes.toRequestBody(type.toMediaType())).build()
            // use closes the response. Any status outside 2xx throws with its code, so its public
            // URL is never returned.
            HttpApi.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("Загрузка файла: HTTP ${r.code}")
            }
        }
        // Only the public URL goes into the post. The upload URL is used once and then dropped.
        return target.publicUrl
    }
}
