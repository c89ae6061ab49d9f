// Replacement for the MapView library's marker tap listener.
package com.peterlaurence.mapview.markers

import android.view.View

interface MarkerTapListener {
    /** [x] and [y] are the marker's center in the map view, in pixels. */
    fun onMarkerTap(view: View, x: Int, y: Int)
}
