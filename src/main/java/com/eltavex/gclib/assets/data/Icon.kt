/*
 * Pairs an icon's path with its width and height.
 */
package com.eltavex.gclib.assets.data

data class Icon(
    val path: String,
    val width: Int,
    val height: Int
)
