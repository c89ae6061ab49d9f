// Replacement for the MapView library's marker API: extension functions on MapView.
package com.peterlaurence.mapview.api

import android.view.View
import com.peterlaurence.mapview.MapView
import com.peterlaurence.mapview.markers.MarkerTapListener

/** Adds [view] as a marker centered on (x, y), in the coordinates set by defineBounds. */
fun MapView.addMarker(view: View, x: Double, y: Double) = addMarkerView(view, x, y)

fun MapView.removeMarker(view: View) = removeMarkerView(view)

fun MapView.setMarkerTapListener(listener: MarkerTapListener) {
    markerTapListener = listener
}
