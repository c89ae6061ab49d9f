// Replacement for the MapView library's configuration: map size, tile size, tile source, scales.
package com.peterlaurence.mapview

import com.peterlaurence.mapview.core.TileStreamProvider

class MapViewConfiguration(
    val levelCount: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val tileSize: Int,
    val tileStreamProvider: TileStreamProvider
) {
    /** Kept for the caller; the view always fits the whole map, so it does not use it. */
    var startScale = 1f
        private set
    var maxScale = 1f
        private set

    fun setStartScale(startScale: Float) = apply { this.startScale = startScale }

    fun setMaxScale(maxScale: Float) = apply { this.maxScale = maxScale }
}
