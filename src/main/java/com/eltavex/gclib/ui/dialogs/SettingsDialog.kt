/*
 * Edits user settings in a form with two spinners and an optional label switch, keeping the values
 * in a string map keyed by setting id. setSettings loads the map and pushes it into any views
 * already built. show inflates the form, whose listeners write each change back into the map, and
 * OK hands every entry to the callback as Setting objects. Cancel only closes the dialog, so edits
 * made while it was open stay in the map until the next setSettings.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.eltavex.gclib.R
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.entities.Setting

import java.util.HashMap

class SettingsDialog(
        private val context: Context,
        private val dynamicLabels: Boolean
) {
    private val settingsStrings = SettingsStrings.getInstance(context)

    /**
     * Holds every id passed to setSettings, including ids with no view here, and these are
     * returned unchanged on OK.
     */
    private var state = HashMap<String, String>()

    /**
     * These stay null until show builds the form. updateViews reaches them through safe calls, so
     * setSettings may run before show.
     */
    private var displayCompletedPoiSpinner: Spinner? = null
    private var showLabelsHeader: View? = null
    private var showLabelsSwitch: SwitchCompat? = null
    private var themeSpinner: Spinner? = null

    fun setSettings(settings: List<Setting>) {
        state.clear()
        for (setting in settings) {
            state[setting.id] = setting.value
        }
        updateViews()
    }

    /**
     * Each call inflates a new form and replaces the view fields, so setSettings only updates the
     * most recently shown form.
     */
    fun show(callback: (List<Setting>) -> Unit) {
        AlertDialog.Builder(context)
                .setTitle(R.string.dialog_settings_title)
                .setView(createForm())
                .setPositiveButton(R.string.dialog_settings_positive_button) { _: DialogInterface, _: Int ->
                    callback(state.entries.map { Setting(it.key, it.value) })
                }
                .setNegativeButton(R.string.dialog_settings_negative_button) { _: DialogInterface, _: Int -> }
                .create()
                .show()
    }
    
    private fun createForm(): View {
        val layoutInflater = context.getSystemService(LayoutInflater::class.java)
        val view = layoutInflater!!.inflate(R.layout.view_settings_form, null)

        // Display completed poi
        displayCompletedPoiSpinner = view.findViewById(R.id.setting_display_completed_poi)
        displayCompletedPoiSpinner?.adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                settingsStrings.displayCompletedPoiDisplayItems
        )
        // The spinner shows displayCompletedPoiDisplayItems, but state stores the entry at the
        // same index of displayCompletedPoiItems, so the two lists must be in the same order. A
        // Spinner also reports its initial selection, so with no saved value the first item's
        // value is written into state.
        displayCompletedPoiSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                state[settingsStrings.displayCompletedPoiKey] = settingsStrings.displayCompletedPoiItems[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        // Show labels
        showLabelsSwitch = view.findViewById(R.id.setting_show_labels)
        showLabelsSwitch?.visibility = if (dynamicLabels) View.VISIBLE else View.GONE
        // Stores the showLabelsTrue or showLabelsFalse string rather than a boolean, to match the
        // string-valued map.
        showLabelsSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            state[settingsStrings.showLabelsKey] = if (isChecked) settingsStrings.showLabelsTrue else settingsStrings.showLabelsFalse
        }
        showLabelsHeader = view.findViewById(R.id.setting_header_show_labels)
        showLabelsHeader?.visibility = if (dynamicLabels) View.VISIBLE else View.GONE

        // Theme
        themeSpinner = view.findViewById(R.id.setting_theme)
        themeSpinner?.adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                settingsStrings.themeDisplayItems
        )
        themeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                state[settingsStrings.themeKey] = settingsStrings.themeItems[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Runs after the listeners are attached, so the selections it sets can also pass through
        // them and write the same values back.
        updateViews()

        return view
    }

    private fun updateViews() {
        if (state[settingsStrings.displayCompletedPoiKey] != null) {
            // The stored value's index in the value list selects the display entry at that index.
            // For example, a value at index 2 of displayCompletedPoiItems selects the third
            // display item.
            val position = settingsStrings.displayCompletedPoiItems.indexOf(state[settingsStrings.displayCompletedPoiKey])
            displayCompletedPoiSpinner?.setSelection(position)
        }
        if (dynamicLabels) {
            // A missing show-labels value counts as on, and any stored value other than
            // showLabelsTrue turns the switch off.
            showLabelsSwitch?.isChecked = state[settingsStrings.showLabelsKey] == null || state[settingsStrings.showLabelsKey].equals(settingsStrings.showLabelsTrue)
        }
        if (state[settingsStrings.themeKey] != null) {
            val position = settingsStrings.themeItems.indexOf(state[settingsStrings.themeKey])
            themeSpinner?.setSelection(position)
        }
    }
}
