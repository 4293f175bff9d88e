/*
 * Hands the photo Uri to HttpApi.uploadChatPhoto; sendMessageCoroutine reads photo_url from its Ok
 * result.
 */
package ru.cyravik.app

import android.net.Uri

suspend fun ChatRoomActivity.uploadPhoto(photoUri: Uri) = HttpApi.uploadChatPhoto(photoUri, this)
