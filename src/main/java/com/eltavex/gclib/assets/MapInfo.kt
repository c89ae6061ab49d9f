/*
 * Describes one map: its name, data path and converter, maximum scale, tile size, and a function
 * that builds each tile's path from a row and column.
 */
package com.eltavex.gclib.assets

data class MapInfo(
    val name: String,
    val dataPath: String,
    val dataConverter: AssetDataConverter,
    val maxScale: Float,
    val tileSize: Int,
    val getTilePath: (row: Int, col: Int) -> String
)
