/*
 * Batch-deletes the given message ids on the IO dispatcher. On success it shows the server's
 * deleted count, leaves selection mode, hides the selection bar and reloads the messages; on
 * failure it only shows the error text.
 */
package ru.cyravik.app

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatRoomActivity.deleteSelectedMessages(ids: List<Long>) {
    // Only the request runs on IO; the UI updates stay on the caller's thread.
    when (val r = withContext(Dispatchers.IO) { HttpApi.batchDeleteMessages(ids, this@deleteSelectedMessages) }) {
        is HttpApi.ApiResult.Ok -> {
            // optInt gives 0 when the reply has no "deleted" field, so the toast can read 0 even
            // after Ok.
            Toast.makeText(this@deleteSelectedMessages, "✅ Удалено: ${r.value.optInt("deleted")}", Toast.LENGTH_SHORT).show()
            adapter.selectionMode = false; selectionBar.visibility = View.GONE; refreshMessages()
        }
        is HttpApi.ApiResult.Err -> Toast.makeText(this@deleteSelectedMessages, "❌ ${r.message}", Toast.LENGTH_SHORT).show()
    }
}
