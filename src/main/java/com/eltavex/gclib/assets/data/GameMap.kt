/*
 * Holds map width and height, points, point types keyed by string, and labels, which may be null.
 */
package com.eltavex.gclib.assets.data

data class GameMap(
    val width: Int,
    val height: Int,
    val pois: List<Poi>,
    val poiTypes: Map<String, PoiType>,
    val labels: List<Label>?
)
