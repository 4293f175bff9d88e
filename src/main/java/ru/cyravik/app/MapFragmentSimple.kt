package ru.cyravik.app

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Вкладка «Карта» (в работе: каркас с членами, которые вызывают остальные файлы). */
class MapFragmentSimple : Fragment() {
    var pendingLogoUri: Uri? = null
    var pendingLogoPreview: ImageView? = null
    var pendingLogoName: String? = null
    val pickLogoLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> pendingLogoUri = uri }
    var myLocationMarker: Marker? = null
    var statusText: TextView? = null

    fun refreshAzsList() {}
    fun refreshAndShowAzs(azsId: Long) {}
    fun addMarkers(map: MapView, list: List<Azs>) {}
    fun showBottomSheet(azs: Azs) {}
    fun showReportDuplicateDialog(azs: Azs) {}
    fun switchToAzsMode() {}
    fun applyPendingCenter(lat: Double, lng: Double, azsId: Long) {}
    fun focusOnAzs(lat: Double, lng: Double, azsId: Long) {}
    fun reloadCameraAfterAdd() {}

    companion object {
        fun onStatusClick(f: MapFragmentSimple, t1: TextView, t2: TextView, t3: TextView, t4: TextView, ctx: Context, t5: TextView, t6: TextView, t7: TextView, v: View) {}
    }
}
