package com.eltavex.gcgrbreakpoint

import androidx.appcompat.widget.Toolbar
import com.eltavex.gclib.findMapView
import com.eltavex.gclib.labelsOn
import com.eltavex.gclib.markersOn
import com.eltavex.gclib.resetProcessState
import com.eltavex.gclib.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = resetProcessState()

    @Test
    fun startFromLauncherShowsToolbarMapMarkersAndLabels() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_filter))
        val mapView = findMapView(activity.findViewById(R.id.map))!!
        // One marker per POI whose type has an icon (all six), and the three labels.
        assertEquals(6, markersOn(mapView).size)
        assertEquals(3, labelsOn(mapView).size)
    }
}
