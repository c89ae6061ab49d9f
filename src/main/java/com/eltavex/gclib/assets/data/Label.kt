/*
 * Places a named label at a double-precision x and y position.
 */
package com.eltavex.gclib.assets.data

data class Label(
    val x: Double,
    val y: Double,
    val name: String
)
