package com.eltavex.gclib

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.android.billingclient.api.BillingClient
import com.eltavex.gclib.billing.BillingRepository
import com.eltavex.gclib.ui.views.LabelView
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.UserDataRepository
import com.peterlaurence.mapview.MapView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; Room and the view models work on other threads. */
fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Lets queued background work and main-thread posts settle. */
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The process-wide singletons outlive Robolectric's application between tests: close the database,
 * drop the repositories, the view model factory (it keeps the first application), AppCompat's list of
 * earlier activities and the stand-in's owned purchases, and restore the default night mode.
 */
fun resetProcessState() {
    val application = RuntimeEnvironment.getApplication()
    UserDataRepository.getInstance(application).endDataSourceConnections()
    application.deleteDatabase("user_data_db")
    listOf(UserDataRepository::class.java, BillingRepository::class.java).forEach {
        it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        .get(null) as MutableCollection<*>).clear()
    BillingClient.ownedPurchases.clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

fun findMapView(view: View): MapView? = when (view) {
    is MapView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
    else -> null
}

fun markersOn(mapView: MapView): List<PoiMarkerView> =
    (0 until mapView.childCount).map { mapView.getChildAt(it) }.filterIsInstance<PoiMarkerView>()

fun labelsOn(mapView: MapView): List<LabelView> =
    (0 until mapView.childCount).map { mapView.getChildAt(it) }.filterIsInstance<LabelView>()
