/*
 * Offers two ways to remove ads. One is buying the given SKU, whose localized price labels the buy
 * button. The other is watching a rewarded ad, whose button is enabled by a LiveData flag. Either
 * button closes the dialog before notifying the Listener, and the negative button only closes it.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData

import com.android.billingclient.api.SkuDetails
import com.eltavex.gclib.R
import com.eltavex.gclib.ui.activities.BaseMainActivity

class RemoveAdsDialog(
        private val activity: BaseMainActivity,
        private val skuDetails: SkuDetails,
        private val isRewardedAdAvailable: LiveData<Boolean>,
        private val listener: Listener
) {
    interface Listener {
        fun onBuy()
        fun onWatch()
    }

    fun show() {
        val view = createView()

        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_remove_ads_title)
                .setView(view)
                .setNegativeButton(R.string.dialog_remove_ads_negative_button) { _: DialogInterface, _: Int -> }
                .create()

        val watchButton = view.findViewById<Button>(R.id.watch_button)
        // The observer is bound to the activity's lifecycle, not the dialog's, so it keeps
        // updating the button after dismissal until the activity is destroyed.
        isRewardedAdAvailable.observe(activity) { watchButton.isEnabled = it }
        watchButton.setOnClickListener {
            // Dismiss first, so the dialog is gone before the listener starts its flow.
            alertDialog.dismiss()
            listener.onWatch()
        }

        val buyButton = view.findViewById<Button>(R.id.buy_button)
        buyButton.text = skuDetails.price
        buyButton.setOnClickListener {
            alertDialog.dismiss()
            listener.onBuy()
        }

        alertDialog.show()
    }

    private fun createView(): View {
        val layoutInflater = activity.getSystemService(LayoutInflater::class.java)
        // Inflated with no parent, and the AlertDialog supplies one through setView.
        return layoutInflater!!.inflate(R.layout.view_remove_ads, null)
    }
}
