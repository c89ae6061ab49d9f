/*
 * Lists POI types with an icon, a name and a checkbox, and writes each toggle straight into the
 * caller's filterChecked map. The map is shared by reference, so the caller reads the chosen
 * filters from it with no callback. Ids missing from the map count as unchecked.
 */
package com.eltavex.gclib.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.PoiType

class PoiFilterAdapter(
    context: Context,
    private val items: List<PoiType>,
    private val iconDrawables: Map<String, Drawable>,
    private val filterChecked: MutableMap<String, Boolean>
) : ArrayAdapter<PoiType>(
    context,
    R.layout.item_filter,
    items
) {

    init {
        // Sorts the backing list in place by name
        sort { first, second -> first.name.compareTo(second.name) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // Recycled rows are reused, so every field and both click listeners are set again on each
        // call, which replaces values bound to an earlier item.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false)

        view.findViewById<ImageView>(R.id.icon).setImageDrawable(iconDrawables[item.id])
        view.findViewById<TextView>(R.id.name).text = item.name
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
        checkbox.isChecked = filterChecked[item.id] ?: false
        // Both the checkbox and the whole row toggle the same entry, and the checkbox is then set
        // from the map, so the two always agree.
        checkbox.setOnClickListener { toggleFilterChecked(item.id, checkbox) }

        view.setOnClickListener {
            toggleFilterChecked(item.id, checkbox)
        }

        return view
    }

    private fun toggleFilterChecked(filterId: String, checkbox: CheckBox) {
        // A missing id counts as false, so the first toggle stores true, and a second toggle
        // stores false.
        filterChecked[filterId] = !(filterChecked[filterId] ?: false)
        checkbox.isChecked = filterChecked[filterId] ?: false
    }
}
