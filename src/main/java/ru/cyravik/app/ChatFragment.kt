/*
 * Shows a list of group chat rooms fetched from the server, grouped under region headers, with a
 * row of region filter chips above it. onViewCreated binds the views and calls loadRegions, which
 * builds the chips and then calls loadRooms; chip taps and swipe-to-refresh also lead to
 * loadRooms. selectedRegionId is the shared state: chips read it for highlighting, and loadRooms
 * reads it for the query and to drop stale answers. Tapping a room opens ChatRoomActivity with the
 * room's id and name.
 */
package ru.cyravik.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Экран "Общение" — список групповых чатов.
 *
 * Фильтр по регионам: "Все" по умолчанию.
 * Тап на чат → переход в ChatRoomActivity.
 */
class ChatFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var regionChips: LinearLayout

    /**
     * Built when the fragment is constructed, before any view exists; requireContext() runs only
     * inside the tap callback, which can fire only while the list is on screen.
     */
    private val adapter = ChatListAdapter { roomId, roomName ->
        val intent = Intent(requireContext(), ChatRoomActivity::class.java).apply {
            putExtra("room_id", roomId)
            putExtra("room_name", roomName)
        }
        startActivity(intent)
    }

    /**
     * Null means no filter, the "Все" chip. A chip tap or the single-region auto-select sets it,
     * and each change is followed by loadRooms.
     */
    private var selectedRegionId: Int? = null
    /**
     * Cleared and refilled on each successful regions load, then kept so chips can be redrawn
     * after a tap without a network call.
     */
    private val regions = mutableListOf<RegionItem>()

    companion object {
        private const val TAG = "ChatFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.chat_recycler)
        swipeRefresh = view.findViewById(R.id.chat_swipe_refresh)
        progressBar = view.findViewById(R.id.chat_progress)
        errorText = view.findViewById(R.id.chat_error)
        regionChips = view.findViewById(R.id.region_chips)

        // Кнопка назад
        val backBtn = view.findViewById<View>(R.id.chat_back_btn)
        backBtn.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // SwipeRefresh
        swipeRefresh.setColorSchemeResources(R.color.green_accent)
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.cardBackground)
        swipeRefresh.setOnRefreshListener { loadRooms() }

        // Загружаем регионы и чаты
        loadRegions()
    }

    /**
     * Загружает список регионов, создаёт chips и затем загружает чаты.
     */
    private fun loadRegions() {
        // The coroutine runs on the main thread, so only the request is moved to IO and the views
        // are touched after it returns.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                HttpApi.ioGet("/api/v1/chat/regions", requireContext())
            }

            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val data = result.value
                    regions.clear()
                    val arr = data.optJSONArray("regions")
                    // A missing "regions" array leaves the list empty, so no chips are drawn and
                    // rooms load unfiltered.
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val r = arr.getJSONObject(i)
                            regions.add(RegionItem(r.optInt("id"), r.optString("name")))
                        }
                    }

                    // Автовыбор: если только один регион — выбираем его
                    if (regions.size == 1) {
                        // Example: a single region with id 5 sets the selection to 5, so its chip
                        // is drawn active and rooms are requested with ?region_id=5.
                        selectedRegionId = regions[0].id
                    }

                    renderRegionChips()
                    loadRooms()
                }
                is HttpApi.ApiResult.Err -> {
                    Log.w(TAG, "Load regions error: ${result.message}")
                    // Rooms still load on failure, with the current selection (null on first
                    // load), so the chat list does not depend on the regions request.
                    loadRooms()
                }
            }
        }
    }

    /**
     * Создаёт chips для регионов.
     */
    private fun renderRegionChips() {
        regionChips.removeAllViews()

        // "Все" chip
        if (regions.size > 1) {
            addChip("Все", null)
        }

        // Chips для каждого региона
        for (region in regions) {
            addChip(region.name, region.id)
        }
    }

    private fun addChip(text: String, regionId: Int?) {
        val chip = TextView(requireContext()).apply {
            this.text = text
            textSize = 13f
            setPadding(24.dp, 8.dp, 24.dp, 8.dp)
            isClickable = true
            isFocusable = true

            // The "Все" chip passes null, so it is active exactly when no region is selected.
            val isSelected = this@ChatFragment.selectedRegionId == regionId
            setBackgroundResource(
                if (isSelected) R.drawable.chip_region_active
                else R.drawable.chip_region_inactive
            )
            setTextColor(if (isSelected) 0xFF22C55E.toInt() else 0xFF94A3B8.toInt())

            // Tapping rebuilds every chip to move the highlight, then reloads rooms; tapping the
            // chip that is already active still triggers a reload.
            setOnClickListener {
                this@ChatFragment.selectedRegionId = regionId
                renderRegionChips()
                loadRooms()
            }
        }

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = 8.dp }

        regionChips.addView(chip, lp)
    }

    /**
     * Загружает список комнат с фильтрацией по региону.
     */
    private fun loadRooms() {
        // The loading state is shown before the coroutine starts, and only a result that is not
        // dropped clears it.
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        swipeRefresh.isRefreshing = true

        // Only the answer for the region still selected is shown; an earlier tap's late one is dropped.
        val requestedRegionId = selectedRegionId
        lifecycleScope.launch {
            var path = "/api/v1/chat/rooms"
            if (selectedRegionId != null) {
                // Example: selection 3 gives "/api/v1/chat/rooms?region_id=3".
                path += "?region_id=$selectedRegionId"
            }

            val result = withContext(Dispatchers.IO) {
                HttpApi.ioGet(path, requireContext())
            }
            // A dropped answer leaves the views as they are, because the newer request started by
            // the selection change resets them itself.
            if (requestedRegionId != selectedRegionId) return@launch

            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val data = result.value
                    val items = parseGroups(data)
                    adapter.submitList(items)
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false

                    // An empty result reuses the error text view for the "no chats" message while
                    // the list stays blank.
                    if (items.isEmpty()) {
                        errorText.text = "Нет чатов в этом регионе"
                        errorText.visibility = View.VISIBLE
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    Log.w(TAG, "Load rooms error: ${result.message}")
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    errorText.text = "Ошибка: ${result.message}"
                    errorText.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Парсит ответ с группами.
     */
    private fun parseGroups(data: JSONObject): List<ChatListItem> {
        val items = mutableListOf<ChatListItem>()
        // A missing "groups" array returns an empty list, which leads to the "no chats" message.
        val groups = data.optJSONArray("groups") ?: return items

        for (i in 0 until groups.length()) {
            val group = groups.getJSONObject(i)
            val regionName = group.optString("region", "Общее")
            // A group without "region" defaults to "Общее" and gets the ⛽ icon; any other name,
            // such as "Москва", becomes "📍 Москва".
            val icon = if (regionName.contains("Общее") || regionName.contains("общее")) "⛽" else "📍"

            // Заголовок группы
            val headerText = "$icon $regionName"
            // The header is added before the rooms are read, so a group without a "rooms" array
            // still shows its header with nothing under it.
            items.add(ChatListItem.Header(headerText))

            val rooms = group.optJSONArray("rooms") ?: continue
            for (j in 0 until rooms.length()) {
                val room = rooms.getJSONObject(j)
                items.add(
                    ChatListItem.Room(
                        id = room.optLong("id", 0),
                        name = room.optString("name", ""),
                        icon = room.optString("icon", "💬"),
                        messageCount = room.optInt("message_count", 0),
                        lastMessageAt = room.optString("last_message_at", ""),
                        unreadCount = room.optInt("unread_count", 0),
                    )
                )
            }
        }
        return items
    }

    /**
     * Converts dp to pixels by screen density, truncating the result; for example, 24 at density
     * 2.75 gives 66. It reads resources, so it only works while the fragment is attached.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()
}
