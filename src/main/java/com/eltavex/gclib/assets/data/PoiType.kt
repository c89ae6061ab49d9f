/*
 * Holds a point type's id, its name and its icon path.
 */
package com.eltavex.gclib.assets.data

data class PoiType(
    val id: String,
    val name: String,
    val iconPath: String
)
