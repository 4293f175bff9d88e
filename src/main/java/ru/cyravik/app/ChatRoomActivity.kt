/*
 * Runs a single chat room screen. It loads the room's messages from the server, shows them in a
 * bottom-anchored RecyclerView, and fetches them again every three seconds while the activity is
 * resumed. One message list is shared with the adapter and refilled in place, with
 * notifyDataSetChanged after each refill. JSON responses go through parseMessages into that list,
 * and the room is then marked read up to its last message id. Adapter callbacks for moderation,
 * selection and reply drive the dialogs and the reply and selection bars, while network work runs
 * in lifecycleScope coroutines, which end when the activity is destroyed.
 */
package ru.cyravik.app

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatRoomActivity : AppCompatActivity() {

    private lateinit var roomName: String
    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    internal lateinit var inputField: EditText
    internal lateinit var sendButton: ImageButton
    private lateinit var progressBar: ProgressBar
    internal lateinit var adapter: ChatMsgAdapter
    private lateinit var replyBar: View
    private lateinit var replyBarText: TextView
    private lateinit var replyBarUser: TextView
    private lateinit var replyBarClose: View
    /**
     * Photo picked for the next message. Null means a text-only message, and the preview's remove
     * button sets it back to null.
     */
    internal var selectedPhotoUri: Uri? = null
    private lateinit var photoPreview: ImageView
    /**
     * Falls back to 0 when the launching intent carries no room_id extra.
     */
    internal var roomId: Long = 0
    /**
     * Stays 0 until fetchMe succeeds. The adapter gets it through a lambda, so it reads the
     * current value instead of the 0 that was set at construction.
     */
    private var currentUserId: Long = 0
    /**
     * Handed to the adapter at construction. It is cleared and refilled in place rather than
     * reassigned, and each refill is followed by notifyDataSetChanged.
     */
    private val messages = mutableListOf<ChatMsg>()

    companion object {
        // Milliseconds before the first poll after resume, and also between later polls.
        private const val POLL_MS = 3000L
        private const val TAG = "ChatRoom"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_chat_room)
        
            // Полноэкранный режим
            enableImmersiveMode()
        
            // Инициализация данных
            roomId = intent.getLongExtra("room_id", 0)
            roomName = intent.getStringExtra("room_name") ?: "Чат"
        
            // Инициализация UI
            recyclerView = findViewById(R.id.chat_messages_recycler)
            inputField = findViewById(R.id.chat_input)
            sendButton = findViewById(R.id.chat_send_btn)
            progressBar = findViewById(R.id.chat_room_progress)
            val title = findViewById<TextView>(R.id.chat_room_title)
        
            title.text = roomName
        
            // Кнопка назад
            findViewById<View>(R.id.chat_back_btn).setOnClickListener {
                finish()
            }
        
            // RecyclerView
            adapter = ChatMsgAdapter(messages, { currentUserId }, { msg ->
                showModerationDialog(msg)
            }, onSelectionChanged = { ids ->
                updateSelectionBar(ids)
            }, onReply = { msg ->
                startReply(msg)
            })

        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // input field.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        sendButton.setOnClickListener { sendMessage() }

        // Reply bar
        replyBar = findViewById(R.id.chat_reply_bar)
        replyBarText = findViewById(R.id.chat_reply_text)
        replyBarUser = findViewById(R.id.chat_reply_user)
        replyBarClose = findViewById(R.id.chat_reply_close)
        replyBarClose.setOnClickListener { cancelReply() }

        // Photo preview
        photoPreviewContainer = findViewById(R.id.chat_photo_preview_container)
        photoPreview = findViewById(R.id.chat_photo_preview)
        // Removing the photo clears the pending URI and hides the preview. The nullable lookup
        // lets this work with layouts that lack the button.
        findViewById<View?>(R.id.chat_photo_remove)?.setOnClickListener { selectedPhotoUri = null; photoPreviewContainer.visibility = View.GONE }

        // Attach button
        findViewById<View?>(R.id.chat_attach_btn)?.setOnClickListener { pickImage.launch("image/*") }

        // Selection bar
        selectionBar = findViewById(R.id.chat_selection_bar)
        selectionCount = findViewById(R.id.chat_selection_count)
        findViewById<View?>(R.id.chat_selection_delete)?.setOnClickListener { deleteSelectedMessages() }
        findViewById<View?>(R.id.chat_selection_cancel)?.setOnClickListener { adapter.selectionMode = false; selectionBar.visibility = View.GONE }

            // Загружаем текущего пользователя
            lifecycleScope.launch {
                // Runs alongside loadMessages. Once the id is known, a full rebind redraws rows
                // that were bound while currentUserId was still 0.
                val meResult = fetchMe()
                if (meResult is HttpApi.ApiResult.Ok) {
                    currentUserId = meResult.value.id
                    adapter.notifyDataSetChanged()
                }
            }

        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        // Polling runs only between onResume and onPause, so a room in the background makes no
        // poll requests.
        startPolling()
    }

    override fun onPause() {
        stopPolling()
        super.onPause()
    }

    // ────────── Load messages ──────────

    private fun loadMessages() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = loadMessagesRequest()
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val newMessages = parseMessages(result.value)
                    // The whole list is replaced, not merged, so the server's order and contents
                    // are taken as they are.
                    messages.clear()
                    messages.addAll(newMessages)
                    adapter.notifyDataSetChanged()
                    scrollToBottom()
                    progressBar.visibility = View.GONE
                    // 🟢 Отправляем что все сообщения прочитаны
                    markRoomAsRead()
                }
                is HttpApi.ApiResult.Err -> {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ChatRoomActivity, "Ошибка: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ────────── Send message ──────────

    private fun sendMessage() {
        // Trimmed, so whitespace-only input counts as empty. A message may be text, a photo or
        // both, and "  " with no photo returns without sending anything.
        val text = inputField.text.toString().trim()
        // Read into a local so the coroutine sends the photo that was selected at tap time.
        val photoUri = selectedPhotoUri
        if (text.isEmpty() && photoUri == null) return

        // The input is cleared and the button disabled before the request starts, so further taps
        // can't resend while the coroutine runs.
        inputField.text.clear()
        sendButton.isEnabled = false

        lifecycleScope.launch { sendMessageCoroutine(photoUri, text) }
    }

    // ────────── Poll for new messages ──────────

    internal fun refreshMessages() {
        lifecycleScope.launch {
            val result = fetchMessages()
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val newMessages = parseMessages(result.value)
                    // Only the count and the last message's id are compared. With 20 cached
                    // messages ending at id 57 and 20 fetched ending at id 58, the list reloads.
                    // If both match, the list, scroll position and read state stay as they are.
                    if (newMessages.size != messages.size ||
                        (newMessages.isNotEmpty() && messages.isNotEmpty() && newMessages.last().id != messages.last().id)) {
                        messages.clear()
                        messages.addAll(newMessages)
                        adapter.notifyDataSetChanged()
                        scrollToBottom()
                        markRoomAsRead()
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    // silently ignore
                }
            }
        }
    }

    // ────────── Mark room as read ──────────

    private fun markRoomAsRead() {
        // An empty room has nothing to mark, so no request is sent.
        val lastId = messages.lastOrNull()?.id ?: return
        lifecycleScope.launch {
            // The body carries the id of the newest loaded message as the read position.
            val body = JSONObject().apply { put("last_read_id", lastId) }
            markRoomAsReadRequest(body)
            // Обновляем локально
            for (i in messages.indices) {
                // Each entry is replaced with a copy flagged isRead, which updates the items
                // without changing ChatMsg in place.
                messages[i] = messages[i].copy(isRead = true)
            }
            adapter.notifyDataSetChanged()
        }
    }

    // ────────── Selection bar ──────────

    private fun updateSelectionBar(ids: Set<Long>) {
        // An empty selection hides the bar and leaves selection mode. Otherwise the bar shows the
        // count, e.g. "3 выбрано".
        if (ids.isEmpty()) {
            selectionBar.visibility = View.GONE
            adapter.selectionMode = false
        } else {
            selectionBar.visibility = View.VISIBLE
            selectionCount.text = "${ids.size} выбрано"
        }
    }

    private fun deleteSelectedMessages() {
        // Snapshot taken with toList, so the ids that get deleted are the ones selected when the
        // dialog opened.
        val ids = adapter.selectedIds.toList()
        if (ids.isEmpty()) return

        AlertDialog.Builder(this@ChatRoomActivity)
            .setTitle("🗑️ Удалить ${ids.size} сообщений?")
            .setPositiveButton("Удалить") { _, _ ->
                // One batch request; the selection is cleared and the list refreshed on success.
                lifecycleScope.launch { deleteSelectedMessages(ids) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ────────── Parse messages JSON ──────────

    private fun parseMessages(response: JSONObject): List<ChatMsg> {
        val messages = mutableListOf<ChatMsg>()
        // A response without a messages array gives an empty list, and callers handle it like an
        // empty room.
        val arr = response.optJSONArray("messages") ?: return messages
        for (i in 0 until arr.length()) {
            // getJSONObject throws JSONException for an element that isn't an object, and nothing
            // here catches it.
            val obj = arr.getJSONObject(i)
            val userObj = obj.optJSONObject("user")
            val replyObj = obj.optJSONObject("reply_to")
            // On a JSON null, org.json's optString returns the text "null". So text maps it to "",
            // and photoUrl maps it or "" to null. A missing user gives the name Водитель and
            // userId 0, and a missing reply_to leaves all three reply fields null.
            messages.add(
                ChatMsg(
                    id = obj.optLong("id", 0),
                    userName = userObj?.optString("name", "Водитель") ?: "Водитель",
                    userPhotoUrl = userObj?.optString("photo_url"),
                    userId = userObj?.optLong("id", 0) ?: 0,
                    text = obj.optString("text", "").let { if (it == "null") "" else it },
                    photoUrl = obj.optString("photo_url", "").let { if (it == "null" || it.isEmpty()) null else it },
                    createdAt = obj.optString("created_at", ""),
                    replyToId = replyObj?.optLong("id"),
                    replyToText = replyObj?.optString("text"),
                    replyToUser = replyObj?.optJSONObject("user")?.optString("name"),
                    isRead = obj.optBoolean("is_read", false)
                )
            )
        }
        return messages
    }

    // ────────── RecyclerView scroll ──────────

    private fun scrollToBottom() {
        if (messages.isNotEmpty()) {
            // Targets the last index, e.g. position 24 of 25 messages. It is skipped when the list
            // is empty, since position -1 does not exist.
            recyclerView.smoothScrollToPosition(messages.size - 1)
        }
    }

    // ────────── Polling ──────────

    private var polling = false
    /**
     * Uses the main looper, so pollRunnable runs, and refreshMessages starts its launch, on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val pollRunnable = object : Runnable {
        override fun run() {
            refreshMessages()
            // Reposts itself only while polling is true. stopPolling clears the flag and removes
            // any pending post, so the chain ends at onPause.
            if (polling) {
                handler.postDelayed(this, POLL_MS)
            }
        }
    }

    private fun startPolling() {
        polling = true
        // The first poll comes POLL_MS after resume, not right away, since onCreate has already
        // started a full load.
        handler.postDelayed(pollRunnable, POLL_MS)
    }

    private fun stopPolling() {
        polling = false
        handler.removeCallbacks(pollRunnable)
    }

    // ────────── Moderation ──────────

    private fun showModerationDialog(msg: ChatMsg) {
        // Own messages offer only delete. Other users' messages also offer two mute lengths and a
        // permanent ban.
        val isOwn = msg.userId == currentUserId
        val items = mutableListOf<String>()

        if (isOwn) {
            items.add("🗑️ Удалить сообщение")
        } else {
            items.add("🗑️ Удалить сообщение")
            items.add("🔇 Замутить (10 мин)")
            items.add("🔇 Замутить (1 час)")
            items.add("🚫 Забанить навсегда")
        }

        // The chosen item is dispatched by matching its label text, so each label in items must
        // match its branch in the when exactly.
        AlertDialog.Builder(this@ChatRoomActivity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Действие")
            .setItems(items.toTypedArray()) { _, i ->
                when (items[i]) {
                    "🗑️ Удалить сообщение" -> deleteMessage(msg)
                    "🔇 Замутить (10 мин)" -> muteUser(msg, 10)
                    "🔇 Замутить (1 час)" -> muteUser(msg, 60)
                    "🚫 Забанить навсегда" -> confirmBan(msg)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun deleteMessage(msg: ChatMsg) {
        lifecycleScope.launch {
            val result = deleteMessageRequest(msg)
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    Toast.makeText(this@ChatRoomActivity, "✅ Удалено", Toast.LENGTH_SHORT).show()
                    // After a delete succeeds the list is fetched again, and the changed count
                    // makes refreshMessages reload it.
                    refreshMessages()
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(this@ChatRoomActivity, "❌ ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun muteUser(msg: ChatMsg, minutes: Int) {
        lifecycleScope.launch {
            val body = JSONObject().apply {
                // The dialog passes 10 or 60, and that number of minutes is sent as given with the
                // author's user id.
                put("user_id", msg.userId)
                put("minutes", minutes)
            }
            val result = muteUserRequest(body)
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    Toast.makeText(this@ChatRoomActivity, "🔇 ${msg.userName} замучен на $minutes мин", Toast.LENGTH_SHORT).show()
                }
                is HttpApi.ApiResult.Err -> {
                    Toast.makeText(this@ChatRoomActivity, "❌ ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmBan(msg: ChatMsg) {
        // A ban needs a second confirmation, while delete and mute act on the first choice.
        AlertDialog.Builder(this@ChatRoomActivity)
            .setTitle("⚠️ Бан")
            .setMessage("Забанить ${msg.userName} навсегда?")
            .setPositiveButton("Да, забанить") { _, _ ->
                lifecycleScope.launch { banUser(msg) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }


    // ────────── Reply handling ──────────

    internal var replyToId: Long? = null
    /**
     * Reply target set by startReply and cleared by cancelReply. A null replyToId means the next
     * message is not a reply.
     */
    private var replyToText: String? = null
    private var replyToUser: String? = null

    fun startReply(msg: ChatMsg) {
        replyToId = msg.id
        replyToText = msg.text
        replyToUser = msg.userName
        replyBarUser.text = msg.userName
        // The preview keeps 60 characters. A 75-character message shows its first 60 plus "...",
        // and one of exactly 60 is shown whole.
        replyBarText.text = if (msg.text.length > 60) msg.text.take(60) + "..." else msg.text
        replyBar.visibility = View.VISIBLE
        // Focuses the input so the reply can be typed at once.
        inputField.requestFocus()
    }

    internal fun cancelReply() {
        replyToId = null
        replyToText = null
        replyToUser = null
        replyBar.visibility = View.GONE
    }

    // ────────── Selection ──────────
    internal lateinit var selectionBar: View
    /**
     * Assigned in onCreate. Using these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectionCount: TextView
    internal lateinit var photoPreviewContainer: View

    // ────────── Photo attach ──────────
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The launcher is registered during construction, as a property initializer, before
            // the activity starts. A cancelled picker returns null and keeps any earlier selection
            // and preview.
            selectedPhotoUri = uri
            photoPreview.setImageURI(uri)
            photoPreviewContainer.visibility = View.VISIBLE
        }
    }

    // Полноэкранный immersive-режим
    private fun enableImmersiveMode() {
        // Hides the navigation bar in sticky immersive mode, so a swipe shows the system bars only
        // for a moment.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus, for example after a dialog closes, so the
        // screen returns to immersive mode.
        if (hasFocus) enableImmersiveMode()
    }
}
