/*
 * Gson parses the JSON into the type passed to the constructor, and a subclass then turns that
 * object into a GameMap.
 */
package com.eltavex.gclib.assets

import com.google.gson.Gson
import com.eltavex.gclib.assets.data.GameMap
import java.lang.reflect.Type

abstract class AssetDataConverter(private val gameMapType: Type) {
    fun jsonToGameMap(json: String): GameMap = dataToGameMap(Gson().fromJson(json, gameMapType))
    protected abstract fun dataToGameMap(data: Any): GameMap
}
