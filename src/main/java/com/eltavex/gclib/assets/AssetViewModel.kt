/*
 * Holds one AssetRepository per configured map, taken from the shared registry at construction,
 * and forwards map, icon and tile requests by map name.
 */
package com.eltavex.gclib.assets

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import com.eltavex.gclib.assets.data.GameMap
import java.io.IOException
import java.io.InputStream

class AssetViewModel(application: Application, maps: List<MapInfo>) : AndroidViewModel(application) {
    private val repositories = HashMap<String, AssetRepository>(maps.size)

    /**
     * A name that is not among the constructor's maps fails here with a NullPointerException.
     */
    fun getMap(name: String): GameMap = repositories[name]!!.map

    fun getIcons(name: String): Map<String, Drawable> = repositories[name]!!.icons

    @Throws(IOException::class)
    fun getTile(name: String, row: Int, col: Int): InputStream = repositories[name]!!.getTile(row, col)

    init {
        maps.forEach { repositories[it.name] = AssetRepository.getInstance(application, it) }
    }
}
