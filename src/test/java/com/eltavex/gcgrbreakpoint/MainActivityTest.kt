package com.eltavex.gcgrbreakpoint

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.eltavex.gclib.ui.views.LabelView
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.peterlaurence.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startFromLauncherShowsToolbarMapMarkersAndLabels() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.menu.findItem(R.id.action_filter))
        val mapView = activity.findViewById<View>(R.id.map).let { findMapView(it) }!!
        val children = (0 until mapView.childCount).map { mapView.getChildAt(it) }
        assertEquals(6, children.count { it is PoiMarkerView })
        assertEquals(3, children.count { it is LabelView })
    }

    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }
}
