/*
 * Gives the ViewModel provider an AssetViewModel for the given maps, returning it through an
 * unchecked cast whatever class is requested.
 */
package com.eltavex.gclib.assets

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AssetViewModelFactory(private val application: Application, private val maps: List<MapInfo>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = AssetViewModel(application, maps) as T
}
