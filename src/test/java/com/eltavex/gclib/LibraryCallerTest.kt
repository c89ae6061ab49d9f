/*
 * Robolectric tests of the map library as used by BaseMainActivity subclasses defined here. The
 * subclasses set up two maps, a message version or the labels setting. The tests cover switching
 * maps from the drawer with the search kept, a message that stays dismissed, and the show-labels
 * switch. Every map reads data.json and tiles named by column and row from the app's assets.
 * resetProcessState clears process-wide state after each test.
 */
package com.eltavex.gclib

import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.eltavex.gcgrbreakpoint.R
import com.eltavex.gclib.assets.DefaultAssetDataConverter
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.ui.activities.BaseMainActivity
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.google.android.material.navigation.NavigationView
import com.peterlaurence.mapview.MapView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The tile path puts the column first: r = 2, c = 3 gives tiles/3x2.jpg.
 */
private fun map(name: String) =
    MapInfo(name, "data.json", DefaultAssetDataConverter(), 16f, 256) { r, c -> "tiles/${c}x${r}.jpg" }

/**
 * The last id is the string that the WIP test expects as the message text.
 */
private val ids = BaseMainActivity.ResourceIds(
    R.string.dialog_about_message, R.string.banner_ad_unit_id, R.string.rewarded_ad_unit_id,
    R.color.colorPrimary, R.color.colorMapBackground, R.string.remove_ads_explanation
)

class TwoMapsActivity : BaseMainActivity(listOf(map("First"), map("Second")), ids, false)
/**
 * The version passed here, 2, is what the WIP test expects to find stored once the message is
 * closed.
 */
class WipActivity : BaseMainActivity(listOf(map("First")), ids, false, 2)
/**
 * Only this subclass passes true, which makes the show-labels switch appear in settings.
 */
class LabelsActivity : BaseMainActivity(listOf(map("First")), ids, true)

@RunWith(RobolectricTestRunner::class)
class LibraryCallerTest {
    @After
    fun tearDown() = resetProcessState()

    @Test
    fun drawerSwitchesMapsAndTheSearchCarriesOver() {
        val controller = Robolectric.buildActivity(TwoMapsActivity::class.java).setup()
        val activity = controller.get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // Indices of the checked drawer items; exactly one is expected at a time.
        val checked = { (0 until menu.size()).filter { menu.getItem(it).isChecked } }
        assertEquals(listOf("First", "Second"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(listOf(0), checked())
        activity.findViewById<View>(R.id.change_map_button).performClick()
        // Robolectric draws nothing, so the slide is finished by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // computeScroll advances the drawer's slide after the clock has moved.
        drawer.computeScroll()
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val first = activity.supportFragmentManager.findFragmentById(R.id.map)!!
        // Kept to show later that this old view no longer receives updates.
        val firstMapView = findMapView(first.requireView())!!
        // The query is set while the first map is active, to check that it carries over to the
        // second.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Chest"))
        // Called directly rather than through a tap on the drawer item.
        activity.onNavigationItemSelected(menu.getItem(1))
        settle()
        assertEquals(listOf(1), checked())
        val second = activity.supportFragmentManager.findFragmentById(R.id.map)!!
        assertNotSame(first, second)
        // Only the two chests match.
        await { markersOn(findMapView(second.requireView())!!).size == 2 }

        // The first map's view is gone: a completed chest shows on the second map and, once the
        // first is shown again, on its new view, but the old view's markers are left alone.
        val chest = { mapView: MapView -> markersOn(mapView).first { it.poi.id == "chest_1" } }
        // Written through the view model rather than the details panel.
        activity.userDataViewModel.upsert(PoiStatus("chest_1", "chest", true))
        await { chest(findMapView(second.requireView())!!).alpha == 0.5f }
        activity.onNavigationItemSelected(menu.getItem(0))
        // The first fragment builds a fresh view when shown again; waiting for it keeps
        // requireView from failing.
        await { first.view != null && chest(findMapView(first.requireView())!!).alpha == 0.5f }
        assertEquals(1f, chest(firstMapView).alpha)
    }

    @Test
    fun wipMessageShowsUntilClosedThenNotOnTheNextStart() {
        val controller = Robolectric.buildActivity(WipActivity::class.java).setup()
        // The message appears after setup has returned, so the test waits for it.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(controller.get().getString(R.string.remove_ads_explanation), message)
        val stored = controller.get().userDataViewModel.getSetting("wip_message_dismissed_version")
        // Observed so the LiveData loads and keeps its value current.
        stored.observeForever { }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { stored.value?.value == "2" }
        settle()
        // Counts the dialogs shown so far; starting the activity again must add none.
        val shown = ShadowDialog.getShownDialogs().size
        controller.pause().stop().destroy()

        Robolectric.buildActivity(WipActivity::class.java).setup()
        settle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun showLabelsSettingTakesLabelsOffAndPutsThemBack() {
        val activity = Robolectric.buildActivity(LabelsActivity::class.java).setup().get()
        val mapView = findMapView(activity.findViewById(R.id.map))!!
        // data.json has three labels, all shown at first.
        await { labelsOn(mapView).size == 3 }
        for (on in listOf(false, true)) {
            activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val switch = dialog.findViewById<SwitchCompat>(R.id.setting_show_labels)!!
            assertEquals(View.VISIBLE, switch.visibility)
            // Waits for the switch to load the stored state opposite to the one about to be set:
            // on before turning off, then off before turning on.
            await { switch.isChecked != on }
            switch.isChecked = on
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { labelsOn(mapView).size == if (on) 3 else 0 }
        }
    }
}
