/*
 * Lets the user switch POI types on or off. Every known type starts enabled, and any saved
 * statuses are laid over that. The check map is shared with the list adapter, which changes it as
 * rows are toggled. OK turns the map into a FilterStatus list for the callback, while Cancel
 * copies back a snapshot taken before the dialog opened.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.PoiType
import com.eltavex.gclib.ui.adapters.PoiFilterAdapter
import com.eltavex.gclib.userdata.entities.FilterStatus

import java.util.ArrayList
import java.util.HashMap

class PoiFilterDialog(
        private val context: Context,
        private val poiTypes: Map<String, PoiType>,
        private val iconDrawables: Map<String, Drawable>
) {
    /**
     * Keyed by POI type id. This same instance is handed to the adapter built in createListView.
     */
    private var filterChecked = HashMap<String, Boolean>(poiTypes.size)
    private var filterCheckedBackup = HashMap<String, Boolean>()

    fun show(filterStatus: List<FilterStatus>?, callback: (ArrayList<FilterStatus>) -> Unit) {
        filterChecked.clear()
        for (poiTypeId in poiTypes.keys) {
            filterChecked[poiTypeId] = true
        }
        if (filterStatus != null) {
            for (filterItem in filterStatus) {
                // Saved ids that are not in poiTypes are dropped. For example, types {a,b} with
                // saved [(b,false),(c,true)] give a=true and b=false.
                if (poiTypes.containsKey(filterItem.id)) {
                    filterChecked[filterItem.id] = filterItem.status
                }
            }
        }
        // Snapshot taken after merging, so Cancel restores exactly what the dialog opened with.
        filterCheckedBackup.clear()
        filterCheckedBackup.putAll(filterChecked)
        AlertDialog.Builder(context)
                .setTitle(R.string.dialog_filter_title)
                .setView(createListView())
                .setPositiveButton(R.string.dialog_filter_positive_button) { _: DialogInterface, _: Int ->
                    val returnList = ArrayList<FilterStatus>(filterChecked.size)
                    // The returned list follows HashMap iteration order, not the order of
                    // poiTypes.
                    for (poiType in filterChecked.entries) {
                        returnList.add(FilterStatus(poiType.key, poiType.value))
                    }
                    callback(returnList)
                }
                .setNegativeButton(R.string.dialog_filter_negative_button) { _: DialogInterface, _: Int ->
                    filterChecked.putAll(filterCheckedBackup)
                }
                .create()
                .show()
    }

    private fun createListView(): ListView {
        val listView = ListView(context)
        listView.adapter = PoiFilterAdapter(
                context,
                poiTypes.values.toList(),
                iconDrawables,
                filterChecked
        )
        return listView
    }
}
