// Replacement for the MapView library's tile source interface.
package com.peterlaurence.mapview.core

import java.io.InputStream

interface TileStreamProvider {
    /** Stream of one tile's image, or null when there is no tile; the map view closes it. */
    fun getTileStream(row: Int, col: Int, zoomLvl: Int): InputStream?
}
