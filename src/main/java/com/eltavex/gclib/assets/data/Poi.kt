/*
 * Describes a point with an id, position, type id, name, description and an angle that may be
 * null.
 */
package com.eltavex.gclib.assets.data

data class Poi(
    val id: String,
    val x: Double,
    val y: Double,
    val typeId: String,
    val name: String,
    val description: String,
    val angle: Int?
)
