/*
 * A long press that hits this marker opens the fragment's duplicate-report dialog for its Azs;
 * misses, or markers without an Azs, return false.
 */
package ru.cyravik.app

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class AzsMarker(view: MapView, private val fragment: MapFragmentSimple) : Marker(view) { override fun onLongPress(e: MotionEvent?, mv: MapView?): Boolean { val azs = relatedObject as? Azs ?: return false; if (e == null || mv == null || !hitTest(e, mv)) return false; fragment.showReportDuplicateDialog(azs); return true } }
