/*
 * Shows the user's own blog channel and lets them change its name and description. onViewCreated
 * binds the views, wires the back, save and new-post buttons, and then calls loadChannel once.
 * showChannel fills the header from a BlogChannel, both after that load and after a successful
 * save, so the header shows whatever the server last returned. Each network call runs in the view
 * lifecycle scope and keeps the progress bar visible until its result has been handled.
 */
package ru.cyravik.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

/**
 * Мой канал блога: название, число постов и лайков из HttpApi.getMyBlogChannel,
 * правка названия и описания (HttpApi.updateMyBlogChannel) и кнопка «написать пост».
 */
class BlogMyChannelFragment : Fragment() {

    /**
     * These are bound in onViewCreated. Reading any of them before the view exists throws, because
     * a lateinit property is still unset at that point.
     */
    private lateinit var imgAvatar: ImageView
    private lateinit var tvChannelName: TextView
    private lateinit var tvPostCount: TextView
    private lateinit var tvLikes: TextView
    private lateinit var etName: EditText
    private lateinit var etDescription: EditText
    private lateinit var progressBar: ProgressBar

    companion object {
        fun newInstance(): BlogMyChannelFragment = BlogMyChannelFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imgAvatar = view.findViewById(R.id.img_avatar)
        tvChannelName = view.findViewById(R.id.tv_channel_name)
        tvPostCount = view.findViewById(R.id.tv_post_count)
        tvLikes = view.findViewById(R.id.tv_likes)
        etName = view.findViewById(R.id.et_name)
        etDescription = view.findViewById(R.id.et_description)
        progressBar = view.findViewById(R.id.progress_bar)

        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<View>(R.id.btn_save).setOnClickListener {
            saveChannel()
        }
        // The post editor replaces this screen in fragment_container and goes on the back stack.
        // Back returns here, the view is built again, and onViewCreated calls loadChannel once
        // more.
        view.findViewById<View>(R.id.btn_create_post).setOnClickListener {
            // Написать пост в канал
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, BlogCreateFragment.newInstance())
                .addToBackStack(null)
                .commit()
        }

        loadChannel()
    }

    private fun loadChannel() {
        progressBar.visibility = View.VISIBLE
        // The coroutine runs in the view lifecycle scope, so it is cancelled together with the
        // view instead of writing into a destroyed layout.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = HttpApi.getMyBlogChannel(requireContext())) {
                is HttpApi.ApiResult.Ok -> {
                    val channel = result.value
                    // An Ok result with a null value means the user has no channel yet. Only the
                    // toast is shown, and the header and fields stay empty.
                    if (channel != null) {
                        showChannel(channel)
                        etName.setText(channel.name)
                    } else {
                        Toast.makeText(requireContext(), "📢 У вас ещё нет канала", Toast.LENGTH_SHORT).show()
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(requireContext(), "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            // This runs after every branch, so the spinner hides on success, on the no-channel
            // case and on error alike.
            progressBar.visibility = View.GONE
        }
    }

    private fun showChannel(channel: HttpApi.BlogChannel) {
        tvChannelName.text = channel.name
        tvPostCount.text = "📝 ${channel.postCount} постов"
        tvLikes.text = "❤️ ${channel.totalLikes}"
        // A null photoUrl sets the placeholder directly. Otherwise Glide loads the photo cropped
        // to a circle and shows the same placeholder while it loads.
        if (channel.photoUrl == null) {
            imgAvatar.setImageResource(R.drawable.ic_channel_placeholder)
        } else {
            Glide.with(imgAvatar).load(channel.photoUrl).circleCrop()
                .placeholder(R.drawable.ic_channel_placeholder).into(imgAvatar)
        }
    }

    private fun saveChannel() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            etName.error = "Введите название канала"
            return
        }
        // BlogChannel carries no description, so the field starts empty; an empty field is left
        // out of the request rather than wiping the description already saved.
        val description = etDescription.text.toString().trim().ifEmpty { null }

        // The save button is looked up again rather than kept in a field. It stays disabled while
        // the request runs, so a second tap cannot send a second update.
        val btnSave = requireView().findViewById<View>(R.id.btn_save)
        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = HttpApi.updateMyBlogChannel(name, description, requireContext())) {
                is HttpApi.ApiResult.Ok -> {
                    // The header is redrawn from the server's reply, so the name and counts match
                    // what was actually stored.
                    showChannel(result.value)
                    Toast.makeText(requireContext(), "✅ Канал сохранён", Toast.LENGTH_SHORT).show()
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(requireContext(), "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            progressBar.visibility = View.GONE
            // Re-enabled after either outcome, so the user can edit the fields and save again.
            btnSave.isEnabled = true
        }
    }
}
