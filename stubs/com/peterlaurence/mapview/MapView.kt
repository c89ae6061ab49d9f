// Replacement for the MapView library's view: draws the level 0 tiles scaled to fit the view
// (at most maxScale, centered) and places marker child views on it. No gestures.
package com.peterlaurence.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import com.peterlaurence.mapview.markers.MarkerTapListener

class MapView(context: Context) : FrameLayout(context) {
    private var config: MapViewConfiguration? = null
    private var bounds = doubleArrayOf(0.0, 0.0, 1.0, 1.0)
    private val tiles = HashMap<Pair<Int, Int>, Bitmap?>()
    private val markerPositions = LinkedHashMap<View, DoubleArray>()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    internal var markerTapListener: MarkerTapListener? = null

    init {
        setWillNotDraw(false)
    }

    fun configure(config: MapViewConfiguration) {
        this.config = config
        tiles.clear()
        requestLayout()
        invalidate()
    }

    /** Marker coordinates run from (left, top) to (right, bottom) across the whole map. */
    fun defineBounds(left: Double, top: Double, right: Double, bottom: Double) {
        bounds = doubleArrayOf(left, top, right, bottom)
        requestLayout()
    }

    internal fun addMarkerView(view: View, x: Double, y: Double) {
        markerPositions[view] = doubleArrayOf(x, y)
        // This stub sets the marker view's own click listener, replacing any the caller set; the
        // MapView library finds tapped markers from touches on the map instead.
        view.setOnClickListener {
            markerTapListener?.onMarkerTap(it, it.left + it.width / 2, it.top + it.height / 2)
        }
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    internal fun removeMarkerView(view: View) {
        markerPositions.remove(view)
        removeView(view)
    }

    /** Fitted scale, or 0 when there is nothing to draw yet. */
    private fun scale(c: MapViewConfiguration): Float {
        if (c.fullWidth <= 0 || c.fullHeight <= 0 || width == 0 || height == 0) return 0f
        return minOf(width.toFloat() / c.fullWidth, height.toFloat() / c.fullHeight, c.maxScale)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val c = config ?: return
        val s = scale(c)
        val mapWidth = c.fullWidth * s
        val mapHeight = c.fullHeight * s
        for ((view, p) in markerPositions) {
            val x = (width - mapWidth) / 2 + (p[0] - bounds[0]) / (bounds[2] - bounds[0]) * mapWidth
            val y = (height - mapHeight) / 2 + (p[1] - bounds[1]) / (bounds[3] - bounds[1]) * mapHeight
            val left = x.toInt() - view.measuredWidth / 2
            // Markers are centered on their point here, while the MapView library by default puts
            // a marker's bottom center on it.
            val top = y.toInt() - view.measuredHeight / 2
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val c = config ?: return
        val s = scale(c)
        if (s <= 0f || c.tileSize <= 0) return
        val offsetX = (width - c.fullWidth * s) / 2
        val offsetY = (height - c.fullHeight * s) / 2
        val tileSize = c.tileSize
        for (row in 0 until (c.fullHeight + tileSize - 1) / tileSize) {
            for (col in 0 until (c.fullWidth + tileSize - 1) / tileSize) {
                val bitmap = tile(c, row, col) ?: continue
                val x = offsetX + col * tileSize * s
                val y = offsetY + row * tileSize * s
                dst.set(x, y, x + bitmap.width * s, y + bitmap.height * s)
                canvas.drawBitmap(bitmap, null, dst, paint)
            }
        }
    }

    /** Decodes a tile once; a missing or undecodable tile is cached as null and skipped. */
    private fun tile(c: MapViewConfiguration, row: Int, col: Int): Bitmap? {
        val key = Pair(row, col)
        if (tiles.containsKey(key)) return tiles[key]
        // Tiles are decoded synchronously while drawing, unlike the MapView library, which decodes
        // them off the main thread.
        val bitmap = c.tileStreamProvider.getTileStream(row, col, 0)?.use { BitmapFactory.decodeStream(it) }
        tiles[key] = bitmap
        return bitmap
    }
}
