package ru.cyravik.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Создание канала блога: название (обязательно) и описание (по желанию).
 * Открывается из списка, пока у пользователя нет канала; после создания возвращает к списку,
 * который при повторной загрузке показывает «мой канал».
 */
class BlogCreateChannelFragment : Fragment() {

    private lateinit var etName: EditText
    private lateinit var etDescription: EditText
    private lateinit var progressBar: ProgressBar

    companion object {
        fun newInstance(): BlogCreateChannelFragment = BlogCreateChannelFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_create_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etName = view.findViewById(R.id.et_name)
        etDescription = view.findViewById(R.id.et_description)
        progressBar = view.findViewById(R.id.progress_bar)

        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<View>(R.id.btn_save).setOnClickListener {
            createChannel()
        }
    }

    private fun createChannel() {
        val name = etName.text.toString().trim()
        // A blank name is refused at its field; an empty description is simply not sent.
        if (name.isEmpty()) {
            etName.error = "Введите название канала"
            return
        }
        val description = etDescription.text.toString().trim().ifEmpty { null }

        val btnSave = requireView().findViewById<View>(R.id.btn_save)
        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = HttpApi.createBlogChannel(name, description, requireContext())) {
                is HttpApi.ApiResult.Ok -> {
                    Toast.makeText(requireContext(), "✅ Канал «${result.value.name}» создан", Toast.LENGTH_SHORT).show()
                    // Back to the list; its view is rebuilt and loadChannels then finds the new channel.
                    parentFragmentManager.popBackStack()
                }
                is HttpApi.ApiResult.Err -> {
                    // The form is kept so the user can try again.
                    Toast.makeText(requireContext(), "❌ Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
            progressBar.visibility = View.GONE
            btnSave.isEnabled = true
        }
    }
}
