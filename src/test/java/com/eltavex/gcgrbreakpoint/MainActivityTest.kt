/*
 * Robolectric tests of MainActivity covering several features: launch, markers and labels, the
 * details panel, completion ticks and the completed-marker setting, the filter dialog, search,
 * settings, about, the publisher link and the review request. start builds the activity, settles
 * pending work and keeps every marker view by POI id. This lets a test reach a marker after it
 * leaves the map, and shown then reports which ones are still attached. Database writes and
 * LiveData updates land later, so most steps wait with await. resetProcessState runs after each
 * test so no process state carries into the next.
 */
package com.eltavex.gcgrbreakpoint

import android.app.SearchManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.eltavex.gclib.await
import com.eltavex.gclib.findMapView
import com.eltavex.gclib.labelsOn
import com.eltavex.gclib.markersOn
import com.eltavex.gclib.resetProcessState
import com.eltavex.gclib.settle
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.entities.Setting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var markers: Map<String, PoiMarkerView>

    @After
    fun tearDown() = resetProcessState()

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels, which the tile check
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startFromLauncherShowsToolbarMapMarkersAndLabels() {
        val context = RuntimeEnvironment.getApplication()
        // The package's launcher intent must resolve to MainActivity, which checks the manifest
        // entry.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_filter))
        val mapView = findMapView(activity.findViewById(R.id.map))!!
        // One marker per POI whose type has an icon (all six), and the three labels.
        assertEquals(6, markersOn(mapView).size)
        assertEquals(3, labelsOn(mapView).size)
        // The tiles are drawn: the left and right halves of the map show two different tiles.
        val bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
        mapView.draw(Canvas(bitmap))
        // Samples are taken at mid height, a quarter and three quarters across. A non-zero left
        // pixel shows something was drawn, and a different right pixel shows the halves are not
        // one flat fill.
        val left = bitmap.getPixel(mapView.width / 4, mapView.height / 2)
        assertNotEquals(0, left)
        assertNotEquals(left, bitmap.getPixel(3 * mapView.width / 4, mapView.height / 2))
    }

    /** Starts MainActivity and keeps its markers by POI id, also while they are off the map. */
    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        markers = markersOn(findMapView(activity.findViewById(R.id.map))!!).associateBy { it.poi.id }
    }

    /**
     * Hidden markers are detached rather than made invisible, so having a parent means being
     * shown.
     */
    private fun shown() = markers.filterValues { it.parent != null }.keys

    private fun menu(id: Int) = shadowOf(activity).clickMenuItem(id)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun details() = activity.findViewById<View>(R.id.details)

    /** Taps the marker, then the completed box of its details panel. */
    private fun tick(id: String) {
        // The click opens the details panel for this POI, so the checkbox found next belongs to
        // it.
        markers[id]!!.performClick()
        details().findViewById<CheckBox>(R.id.completed).performClick()
    }

    private fun store(id: String, value: String) = activity.userDataViewModel.upsert(Setting(id, value))

    @Test
    fun markerTapShowsDetailsAsStoredAndPanelTapHidesThem() {
        start()
        val text = { id: Int -> details().findViewById<TextView>(id) }
        // The box is looked up once and kept, because the panel reuses the same CheckBox for every
        // POI; this lets the test watch it change when another marker is opened.
        val box = details().findViewById<CheckBox>(R.id.completed)
        tick("shrine_2")
        // Waits for the tick to reach the database before the panel is closed.
        await { activity.userDataViewModel.poiStatusList.value?.isNotEmpty() == true }
        assertEquals(View.GONE, text(R.id.description).visibility)
        details().performClick()
        assertEquals(View.GONE, details().visibility)
        markers["chest_2"]!!.performClick()
        // The box unticks once chest_2's status, of which none is stored, replaces shrine_2's.
        await { !box.isChecked }
        settle()
        assertEquals(View.VISIBLE, details().visibility)
        assertEquals("Old Gate Chest", text(R.id.name).text.toString())
        assertEquals(View.VISIBLE, text(R.id.description).visibility)
        assertEquals("Opens with the old key. See", text(R.id.description).text.toString().trim())
        // Loading chest_2's status into the box left ticked by shrine_2 stores nothing.
        assertEquals(listOf("shrine_2"), activity.userDataViewModel.poiStatusList.value!!.map { it.id })
        markers["shrine_2"]!!.performClick()
        // Reopening shrine_2 shows its stored completion again.
        await { box.isChecked }
    }

    @Test
    fun completingPoiFadesHidesOrKeepsItsMarkerPerSettingAndUntickingUndoesIt() {
        start()
        val marker = markers["boss_1"]!!
        tick("boss_1")
        // A completed marker is faded to 0.5 by default.
        await { marker.alpha == 0.5f }
        assertTrue(activity.userDataViewModel.poiStatusList.value!!.single { it.id == "boss_1" }.completed)
        // VISIBLE keeps completed markers at full alpha; HIDDEN takes them off the map.
        store("display_completed_poi", "VISIBLE")
        await { marker.alpha == 1f }
        store("display_completed_poi", "HIDDEN")
        await { marker.parent == null }
        // Unticking clears completion, so the marker returns at full alpha even under HIDDEN.
        details().findViewById<CheckBox>(R.id.completed).performClick()
        await { marker.parent != null }
        assertEquals(1f, marker.alpha)
    }

    @Test
    fun filterDialogListsTypesByNameAndAppliesOnlyConfirmedChoice() {
        start()
        // Each call opens a new filter dialog and builds every row from its adapter, so the rows
        // reflect what was stored when that dialog opened.
        val rows = {
            menu(R.id.action_filter)
            val list = dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ListView
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        }
        val box = { row: View -> row.findViewById<CheckBox>(R.id.checkbox) }
        val listed = rows()
        // Rows come in alphabetical order of display name, while gameMap lists the types as chest,
        // boss, shrine.
        assertEquals(listOf("Boss", "Chest", "Shrine"), listed.map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertTrue(listed.all { it.findViewById<ImageView>(R.id.icon).drawable != null && box(it).isChecked })
        // Unticks Chest at index 1. Confirming leaves the two boss and two shrine markers.
        box(listed[1]).performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        await { shown() == setOf("boss_1", "boss_2", "shrine_1", "shrine_2") }
        // Unticking Boss and then cancelling stores nothing. Four markers stay, and a new dialog
        // shows Boss ticked and Chest unticked.
        box(rows()[0]).performClick()
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(4, shown().size)
        assertEquals(listOf(true, false, true), rows().map { box(it).isChecked })
    }

    @Test
    fun searchKeepsMarkersMatchingEveryPartAndCollapsingShowsAll() {
        start()
        // The query arrives as a search intent. Both words must match, ignoring case, and only
        // chest_2 matches.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "old KEY"))
        assertEquals(setOf("chest_2"), shown())
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        // Collapsing the search view clears the query, so all six markers return.
        item.collapseActionView()
        assertEquals(6, shown().size)
    }

    @Test
    fun settingsDialogStoresChoicesThatTakeEffectOnMarkersAndNightMode() {
        start()
        tick("boss_1")
        await { markers["boss_1"]!!.alpha == 0.5f }
        // Looks boss_1 up on the map again each time and returns null while it is hidden, so an
        // expected alpha of null means off the map.
        val boss = { markersOn(findMapView(activity.findViewById(R.id.map))!!).firstOrNull { it.poi.id == "boss_1" } }
        val modes = listOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES)
        // Spinner positions: completed transparent/hidden/visible, theme system/light/dark; the
        // completed boss_1 is then faded, off the map or opaque.
        for ((display, theme, alpha) in listOf(Triple(1, 2, null), Triple(2, 1, 1f), Triple(0, 0, 0.5f))) {
            menu(R.id.action_settings)
            val d = dialog()
            // This app's settings dialog hides the show-labels row; LabelsActivity in
            // LibraryCallerTest shows it.
            assertEquals(View.GONE, d.findViewById<View>(R.id.setting_show_labels)!!.visibility)
            assertEquals(View.GONE, d.findViewById<View>(R.id.setting_header_show_labels)!!.visibility)
            d.findViewById<Spinner>(R.id.setting_display_completed_poi)!!.setSelection(display)
            d.findViewById<Spinner>(R.id.setting_theme)!!.setSelection(theme)
            // Lets the spinner selections register before OK reads them.
            settle()
            d.getButton(BUTTON_POSITIVE).performClick()
            // Waits for both effects. For example, Triple(1, 2, null) means hidden and dark:
            // MODE_NIGHT_YES, and boss() returns null.
            await { AppCompatDelegate.getDefaultNightMode() == modes[theme] && boss()?.alpha == alpha }
            // Settles again and rechecks, so a late update cannot undo the state just reached.
            settle()
            assertEquals(alpha, boss()?.alpha)
        }
    }

    @Test
    fun aboutShowsAppsAboutMessage() {
        start()
        menu(R.id.action_about)
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(activity.getString(R.string.dialog_about_message), message)
    }

    @Test
    fun publisherItemOpensPlayStoreOrToastsWhenNoneTakesIt() {
        start()
        menu(R.id.action_play_store_publisher)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(activity.getString(R.string.link_play_store_publisher)), intent.data)
        assertEquals("com.android.vending", intent.`package`)
        // Makes startActivity throw when no activity resolves the intent, so the second click must
        // end in the not-found toast.
        shadowOf(activity.application).checkActivities(true)
        menu(R.id.action_play_store_publisher)
        assertEquals(activity.getString(R.string.error_play_store_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thirtiethUserActionRequestsOneReview() {
        start()
        // With 29 actions stored, the tick that follows is the thirtieth.
        store("statistic_user_action_count", "29")
        val requests = activity.userDataViewModel.getSetting("statistic_review_request_count")
        // An observer keeps the LiveData active so its value updates.
        requests.observeForever { }
        settle()
        tick("chest_1")
        await { requests.value?.value == "1" }
        // Another second of pending work must not produce a second request.
        settle(1000)
        assertEquals("1", requests.value?.value)
    }
}
