/*
 * Lists favorite stations by filtering the host MainMapActivity's azsSnapshot against the IDs from
 * FavoritesStore. The list refreshes when the view is created and on every resume. Tapping a row
 * asks the host to focus the map on that station. View references are cleared in onDestroyView.
 */
package ru.cyravik.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FavoritesFragment : Fragment() {

    private lateinit var adapter: AzsAdapter
    private var recycler: RecyclerView? = null
    private var emptyView: View? = null
    private var countView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.fav_recycler)
        emptyView = view.findViewById(R.id.fav_empty)
        countView = view.findViewById(R.id.fav_count)

        // The tap is ignored if the fragment sits in any other activity.
        adapter = AzsAdapter { azs ->
            val parent = requireActivity()
            if (parent is MainMapActivity) {
                parent.showMapFocused(azs.lat, azs.lng, azs.id)
            }
        }

        recycler?.layoutManager = LinearLayoutManager(requireContext())
        recycler?.adapter = adapter

        refreshFavorites()
    }

    override fun onResume() {
        super.onResume()
        refreshFavorites()
    }

    /**
     * Needs adapter to be set, so it runs only after onViewCreated, and it returns quietly when
     * the fragment is detached or has another host. For example, favorite IDs {3, 7, 9} with a
     * snapshot holding stations 3 and 7 give two rows in snapshot order and a count of "2".
     */
    fun refreshFavorites() {
        val ctx = context ?: return
        val parent = activity as? MainMapActivity ?: return
        val allAzs = parent.azsSnapshot
        val favIds = FavoritesStore.getAll(ctx)
        val favAzs = allAzs.filter { it.id in favIds }
        adapter.submit(favAzs)

        val isEmpty = favAzs.isEmpty()
        recycler?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        countView?.text = favAzs.size.toString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recycler = null
        emptyView = null
        countView = null
    }
}
