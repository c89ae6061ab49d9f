/*
 * Robolectric tests of the ad flow in MainActivity: the banner in ad_frame, the remove-ads button
 * and menu item, the purchase dialog, the rewarded ad-free hour and an owned purchase. The
 * activity is built lazily on first use, so a test can prepare billing state before MainActivity
 * starts. Billing and database work finish asynchronously, so the tests wait with await or settle
 * before asserting. resetProcessState runs after each test so no process state carries into the
 * next.
 */
package com.eltavex.gcgrbreakpoint

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.eltavex.gclib.await
import com.eltavex.gclib.resetProcessState
import com.eltavex.gclib.settle
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @After
    fun tearDown() = resetProcessState()

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val button by lazy { activity.findViewById<View>(R.id.remove_ads_button) }
    private val frame by lazy { activity.findViewById<FrameLayout>(R.id.ad_frame) }

    private fun item(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** Banner shown, remove-ads button shown. */
    private fun ads() = frame.childCount == 1 && frame.getChildAt(0) is AdView && button.visibility == View.VISIBLE

    /**
     * Opens the dialog and checks its price label, then waits until the watch button is enabled so
     * that a caller's click on it is not ignored.
     */
    private fun openRemoveAdsDialog(): AlertDialog {
        button.performClick()
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { dialog ->
            assertEquals("\$0.99", dialog.findViewById<Button>(R.id.buy_button)!!.text.toString())
            await { dialog.findViewById<Button>(R.id.watch_button)!!.isEnabled }
        }
    }

    @Test
    fun bannerAndRemoveAdsDialogBuyFailsWatchGivesAnAdFreeHour() {
        await { ads() && item(R.id.action_remove_ads).isVisible }
        assertFalse(item(R.id.action_thanks).isVisible)

        openRemoveAdsDialog().findViewById<Button>(R.id.buy_button)!!.performClick()
        // The buy attempt fails here, so once the billing flow settles the banner and button must
        // still be present.
        settle()
        assertTrue(ads())

        openRemoveAdsDialog().findViewById<Button>(R.id.watch_button)!!.performClick()
        await { frame.childCount == 0 && button.visibility == View.GONE }
        assertTrue(activity.userDataViewModel.reward1HourAdFreeActive.value!!)

        // Moves the main looper's clock past the hour, so the ad-free reward expires and the
        // banner comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        await { ads() }
    }

    @Test
    fun ownedProductIsAcknowledgedRemovesAdsAndShowsThanks() {
        // Added before item() first touches the lazy activity, so the purchase is already owned
        // when MainActivity starts.
        val purchase = Purchase("remove_ads", "token")
        BillingClient.ownedPurchases.add(purchase)
        await { item(R.id.action_thanks).isVisible }
        // Lets the acknowledgement finish before isAcknowledged is checked.
        settle()
        assertTrue(purchase.isAcknowledged)
        assertEquals(0, frame.childCount)
        assertEquals(View.GONE, button.visibility)
        assertFalse(item(R.id.action_remove_ads).isVisible)

        shadowOf(activity).clickMenuItem(R.id.action_thanks)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.dialog_thanks_message), message.text.toString())
    }
}
