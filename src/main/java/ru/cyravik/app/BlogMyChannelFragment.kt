package ru.cyravik.app

import androidx.fragment.app.Fragment

/** Мой канал блога (в работе). */
class BlogMyChannelFragment : Fragment() {
    companion object {
        fun newInstance(): BlogMyChannelFragment = BlogMyChannelFragment()
    }
}
