package ru.cyravik.app

import androidx.fragment.app.Fragment

/** Создание канала блога (в работе). */
class BlogCreateChannelFragment : Fragment() {
    companion object {
        fun newInstance(): BlogCreateChannelFragment = BlogCreateChannelFragment()
    }
}
