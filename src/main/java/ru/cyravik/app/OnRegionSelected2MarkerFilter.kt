package ru.cyravik.app

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

// Matches every marker overlay except the user's own location marker.
internal class OnRegionSelected2MarkerFilter(private val simple: MapFragmentSimple) : Function1<Overlay, Boolean> {
    /**
     * A null myLocationMarker never equals a marker, so every marker then matches.
     */
    override fun invoke(overlay: Overlay): Boolean = overlay is Marker && overlay != simple.myLocationMarker
}
