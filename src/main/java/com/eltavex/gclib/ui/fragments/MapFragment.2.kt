package com.eltavex.gclib.ui.fragments

/**
 * Renaming a value breaks reading arguments stored under the old key.
 */
private const val ARG_MAX_SCALE = "maxscale"
private const val ARG_NAME = "name"
private const val ARG_TILE_SIZE = "tilesize"
