/*
 * Gson parses straight into GameMap, so the conversion only checks the type and returns the parsed
 * object unchanged.
 */
package com.eltavex.gclib.assets

import com.eltavex.gclib.assets.data.GameMap

class DefaultAssetDataConverter : AssetDataConverter(GameMap::class.java) {
    override fun dataToGameMap(data: Any): GameMap {
        if (data !is GameMap) {
            throw TypeCastException("dataToGameMap: invalid data type")
        }
        return data
    }
}
