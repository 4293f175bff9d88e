package ru.cyravik.app

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

// Matches every marker overlay except the user's own location marker.
internal class MarkerExceptMyLocationFilter(private val fragment: MapFragmentSimple) : Function1<Overlay, Boolean> {
    /**
     * A null myLocationMarker never equals a marker, so every marker then matches.
     */
    override fun invoke(overlay: Overlay): Boolean = overlay is Marker && overlay != fragment.myLocationMarker
}
