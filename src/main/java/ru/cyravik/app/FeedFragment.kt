/*
 * Shows stations as a list, using the host activity's cached list when it has entries and
 * otherwise fetching from the network inside the fragment's lifecycle scope. The view fields are
 * set in onViewCreated and cleared in onDestroyView, and the network result reaches them only
 * through safe calls. A row tap hands that item's coordinates and id back to the host activity.
 */
package ru.cyravik.app

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/**
 * Рабочая вкладка «Список» — RecyclerView с карточками АЗС.
 * Берёт snapshot из MainMapActivity.azsSnapshot; если пусто — тянет API.
 * Тап по карточке показывает АЗС на карте.
 */
class FeedFragment : Fragment() {

    /**
     * Nullable so the views can be released in onDestroyView while the fragment instance itself
     * stays alive.
     */
    private var recycler: RecyclerView? = null
    private var loading: ProgressBar? = null
    private lateinit var adapter: AzsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        loading = view.findViewById(R.id.loading)

        // The cast to MainMapActivity is checked only when a row is tapped, and it throws if the
        // host is some other activity.
        adapter = AzsAdapter { item ->
            (requireActivity() as MainMapActivity).showMapFocused(item.lat, item.lng, item.id)
        }
        recycler?.layoutManager = LinearLayoutManager(requireContext())
        recycler?.adapter = adapter

        loadData()
    }

    private fun loadData() {
        // A missing host, or a host of another type, yields an empty list, so loading falls
        // through to the network path.
        val snapshot = (activity as? MainMapActivity)?.azsSnapshot ?: emptyList()
        if (snapshot.isNotEmpty()) {
            adapter.submit(snapshot)
            loading?.visibility = View.GONE
            return
        }
        loading?.visibility = View.VISIBLE
        lifecycleScope.launch {
            val res = HttpApi.getAzs(FALLBACK_LAT, FALLBACK_LNG, 280, 564, requireContext())
            // lifecycleScope is tied to the fragment rather than its view, so this may run after
            // onDestroyView; the safe call then does nothing.
            loading?.visibility = View.GONE
            when (res) {
                is HttpApi.ApiResult.Ok -> adapter.submit(res.value)
                is HttpApi.ApiResult.Err -> {
                    Log.w(TAG, "list load failed: ${res.message}")
                    Toast.makeText(requireContext(), res.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recycler = null
        loading = null
    }

    /**
     * These coordinates are used only when the activity snapshot is empty.
     */
    private companion object {
        private const val TAG = "FeedFragment"
        private const val FALLBACK_LAT = 51.6605
        private const val FALLBACK_LNG = 39.2005
    }
}
