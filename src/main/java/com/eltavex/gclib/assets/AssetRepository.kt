/*
 * Loads and caches one map's assets from the application's asset folder. The map JSON is read once
 * and parsed by the map's data converter. Icons are decoded for each POI type on first access.
 * Tiles are opened as a new stream on every call. The companion registry keeps one repository per
 * map name, so every caller asking for that name shares the cached map and icons.
 */
package com.eltavex.gclib.assets

import android.app.Application
import android.graphics.drawable.Drawable
import android.util.Log
import com.eltavex.gclib.assets.data.GameMap
import java.io.IOException
import java.io.InputStream

class AssetRepository private constructor(private val application: Application, private val mapInfo: MapInfo) {
    val map: GameMap by lazy {
        if (mapInstance == null) {
            loadMap()
        }
        mapInstance!!
    }

    val icons: Map<String, Drawable> by lazy {
        if (iconsInstance == null) {
            loadIcons()
        }
        iconsInstance!!
    }

    private var iconsInstance: HashMap<String, Drawable>? = null

    private var mapInstance: GameMap? = null

    @Throws(IOException::class)
    fun getTile(row: Int, col: Int): InputStream = application.assets.open(mapInfo.getTilePath(row, col))

    private fun loadMap() = readJson(mapInfo.dataPath).run { mapInstance = mapInfo.dataConverter.jsonToGameMap(this) }

    private fun loadIcons() {
        iconsInstance = HashMap()
        // Reading map here loads the map first if needed, and each icon is stored under its POI
        // type's id.
        map.poiTypes.forEach { (_, poiType) -> readDrawable(poiType.iconPath).run { iconsInstance?.put(poiType.id, this) } }
    }

    private fun readDrawable(path: String): Drawable =
        application.assets.open(path).let {
            Drawable.createFromStream(it, null).apply { it.close() }
        }

    private fun readJson(path: String): String =
        try {
            application.assets.open(path).run { readBytes().apply { close() } }.let { String(it) }
        } catch (exception: IOException) {
            Log.e(LOG_TAG, "Error reading json file $path: ${exception.message}")
            throw Exception(exception)
        }

    companion object {
        private const val LOG_TAG = "AssetRepository"

        @Volatile
        private var INSTANCES = HashMap<String, AssetRepository>()

        /**
         * The registry is keyed only by name, so a later MapInfo with a name already registered
         * gets the earlier repository and its settings.
         */
        fun getInstance(application: Application, mapInfo: MapInfo) =
            if (INSTANCES.containsKey(mapInfo.name)) INSTANCES[mapInfo.name]!! else AssetRepository(application, mapInfo).also {
                INSTANCES[mapInfo.name] = it
            }
    }
}
