/*
 * Calls the station-creation request on the IO dispatcher. On success it reads the new id from the
 * response's azs object, uploads the logo the fragment holds if there is one, clears that pending
 * logo, shows a toast and refreshes the station list. On an error result it only shows the error
 * message.
 */
package ru.cyravik.app

import android.content.Context
import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates the station, then uploads the pending logo (if any) for the new station id.
internal suspend fun addAzsFromDialog(fragment: MapFragmentSimple, ctx: Context, name: String, lat: Double, lng: Double, slug: String?, selectedFuel: List<String>, address: String?) {
    val result = withContext(Dispatchers.IO) {
        createAzsRequest(name, lat, lng, slug, selectedFuel, address, ctx)
    }
    when (result) {
        is HttpApi.ApiResult.Ok -> {
            val body = result.value
            val azsJson = body.optJSONObject("azs")
            // A missing azs object or id gives 0, and the logo step below is then skipped.
            val azsId = azsJson?.optLong("id") ?: 0
            
            val logoUri = fragment.pendingLogoUri
            if (logoUri != null && azsId > 0) {
                try {
                    val stream = fragment.requireContext().contentResolver.openInputStream(logoUri)
                    val bytes = stream?.readBytes()
                    stream?.close()
                    if (bytes != null) {
                        withContext(Dispatchers.IO) {
                            uploadAzsLogo(azsId, bytes, fragment)
                        }
                    }
                } catch(e: Exception) {
                    Log.w("MapFragmentSimple", "Logo upload failed: ${e.message}")
                }
                // The pending logo is cleared only when an upload was attempted; when azsId is 0
                // it stays set on the fragment.
                fragment.pendingLogoUri = null
                fragment.pendingLogoPreview = null
            }

            Toast.makeText(ctx, "✅ АЗС «$name» добавлена! +15 баллов 🎉", Toast.LENGTH_LONG).show()
            fragment.refreshAzsList()
        }
        is HttpApi.ApiResult.Err -> {
            Toast.makeText(ctx, "❌ ${result.message}", Toast.LENGTH_LONG).show()
        }
    }
}
