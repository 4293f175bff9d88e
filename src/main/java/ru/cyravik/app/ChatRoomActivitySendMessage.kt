package ru.cyravik.app

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The upload must finish before posting, because the post body carries the returned photo_url.
 */
suspend fun ChatRoomActivity.sendMessageCoroutine(photoUri: Uri?, text: String) {
    var photoUrl: String? = null
    if (photoUri != null) {
        val uploadResult = withContext(Dispatchers.IO) { uploadPhoto(photoUri) }
        when (uploadResult) {
            is HttpApi.ApiResult.Ok -> photoUrl = uploadResult.value.optString("photo_url")
            is HttpApi.ApiResult.Err -> {
                // On upload failure nothing is posted, the typed text is put back and the send
                // button is re-enabled so the user can retry.
                Toast.makeText(this, "📷 Фото не загрузилось: ${uploadResult.message}", Toast.LENGTH_SHORT).show()
                inputField.setText(text)
                sendButton.isEnabled = true
                return
            }
        }
    }

    val body = JSONObject()
    // Empty text is left out, so a photo-only message carries just photo_url.
    if (text.isNotEmpty()) body.put("text", text)
    if (photoUrl != null) body.put("photo_url", photoUrl)
    if (replyToId != null) body.put("reply_to_id", replyToId)

    when (val result = withContext(Dispatchers.IO) { postMessage(body) }) {
        is HttpApi.ApiResult.Ok -> {
            sendButton.isEnabled = true
            selectedPhotoUri = null; photoPreviewContainer.visibility = android.view.View.GONE
            cancelReply(); refreshMessages()
        }
        is HttpApi.ApiResult.Err -> {
            // The photo and reply are cleared even on failure, so a retry needs them chosen again;
            // the typed text is put back.
            inputField.setText(text)
            sendButton.isEnabled = true
            selectedPhotoUri = null; photoPreviewContainer.visibility = android.view.View.GONE
            cancelReply()
            Toast.makeText(this, "Не отправлено: ${result.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
