/*
 * Sets up the app's main activity by giving BaseMainActivity one map description, the string and
 * color resource ids, and a false flag.
 */
package com.eltavex.gcgrbreakpoint

import com.eltavex.gclib.assets.DefaultAssetDataConverter
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.ui.activities.BaseMainActivity

/**
 * The tile-path lambda puts the column first, so row 2, column 5 gives tiles/5x2.jpg.
 */
class MainActivity : BaseMainActivity(
    listOf(
        MapInfo(
            "Main map",
            "data.json",
            DefaultAssetDataConverter(),
            16f,
            256,
            { row, col -> "tiles/${col}x${row}.jpg" }
        )
    ),
    BaseMainActivity.ResourceIds(
        R.string.dialog_about_message,
        R.string.banner_ad_unit_id,
        R.string.rewarded_ad_unit_id,
        R.color.colorPrimary,
        R.color.colorMapBackground
    ),
    false
)
