/*
 * Fetches the current user on the IO dispatcher and returns the result unhandled.
 */
package ru.cyravik.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatRoomActivity.fetchMe() = withContext(Dispatchers.IO) {
    HttpApi.getMe(this@fetchMe)
}
