/*
 * Holds the preference keys and allowed stored values for the app's settings, paired with
 * localized labels read from resources. Each Items array lines up by index with its DisplayItems
 * array, so the stored value at index i is shown with label i. A single shared instance is
 * obtained through getInstance.
 */
package com.eltavex.gclib.userdata

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.eltavex.gclib.R

class SettingsStrings private constructor(context: Context) {

    val displayCompletedPoiKey = "display_completed_poi"
    val displayCompletedPoiItemTransparent = "TRANSPARENT"
    val displayCompletedPoiItemHidden = "HIDDEN"
    val displayCompletedPoiItemVisible = "VISIBLE"

    val displayCompletedPoiItems = arrayOf(
        displayCompletedPoiItemTransparent,
        displayCompletedPoiItemHidden,
        displayCompletedPoiItemVisible
    )

    /**
     * Must keep the same order as displayCompletedPoiItems.
     */
    val displayCompletedPoiDisplayItems = arrayOf(
        context.getString(R.string.setting_item_display_completed_poi_transparent),
        context.getString(R.string.setting_item_display_completed_poi_hidden),
        context.getString(R.string.setting_item_display_completed_poi_visible)
    )

    val showLabelsKey = "show_labels"
    val showLabelsTrue = "true"
    val showLabelsFalse = "false"

    val themeKey = "theme"
    /**
     * Stored as strings of the AppCompatDelegate night-mode constants, so a saved value converts
     * back to an Int mode with toInt.
     */
    val themeItems = arrayOf(
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.toString(),
        AppCompatDelegate.MODE_NIGHT_NO.toString(),
        AppCompatDelegate.MODE_NIGHT_YES.toString(),
    )
    val themeDisplayItems = arrayOf(
        context.getString(R.string.setting_item_theme_follow_system),
        context.getString(R.string.setting_item_theme_light),
        context.getString(R.string.setting_item_theme_dark),
    )

    val wipMessageDismissedVersion = "wip_message_dismissed_version"

    companion object {

        @Volatile
        private var instance: SettingsStrings? = null

        /**
         * Labels come from the context of the first call only; later calls return the same
         * strings, even after a locale change.
         */
        fun getInstance(context: Context): SettingsStrings {
            return instance ?: synchronized(this) {
                instance ?: SettingsStrings(context).also { instance = it }
            }
        }
    }
}
