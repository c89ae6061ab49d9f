/*
 * A map marker that shows the given icon drawable, turned by the Poi's angle in degrees when the
 * Poi has one, and keeps the Poi reachable through poi.
 */
package com.eltavex.gclib.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.Poi

class PoiMarkerView(
    context: Context,
    val poi: Poi,
    iconDrawable: Drawable
) : FrameLayout(context) {

    init {
        inflate(context, R.layout.view_poi_marker, this)
        val image = findViewById<ImageView>(R.id.image)
        image.setImageDrawable(iconDrawable)
        poi.angle?.let { image.rotation = it.toFloat() }
    }
}
