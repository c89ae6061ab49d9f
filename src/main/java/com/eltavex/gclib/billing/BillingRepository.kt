/*
 * Wraps a single Play Billing client that connects, loads the "remove_ads" in-app product and the
 * user's owned in-app purchases, and publishes both through LiveData. Purchases reach
 * handlePurchase by two routes: the listener registered with the client, and queryPurchases, which
 * feeds its results back through that same listener. Purchased items that are not yet acknowledged
 * are acknowledged first and only then marked as owned. initialize must run before purchase,
 * because purchase needs SkuDetails that only arrive after connecting.
 */
package com.eltavex.gclib.billing

import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingRepository private constructor(application: Application) {

    /**
     * Only the SKUs in INAPP_SKUS are requested; a new SKU also needs its own branch in
     * handleSkuDetails and setPurchased, or its results are dropped.
     */
    private object Skus {

        const val REMOVE_ADS = "remove_ads"

        val INAPP_SKUS = listOf(REMOVE_ADS)
    }

    /**
     * Assigned once in init; the client is built after purchaseUpdateListener because property
     * initializers and init blocks run in declaration order.
     */
    private var billingClient: BillingClient

    /**
     * Stays null until the SKU details query succeeds, so callers must wait for a non-null value
     * before calling purchase.
     */
    val removeAdsSkuDetails = MutableLiveData<SkuDetails?>(null)
    /**
     * Only ever set to true here, never back to false; postValue lets the billing callbacks update
     * it from any thread.
     */
    val removeAdsPurchased = MutableLiveData(false)

    private val purchaseUpdateListener = object : PurchasesUpdatedListener {

        override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
            when (result.responseCode) {
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // A dropped service connection reconnects, and the follow-up queries pick up
                    // any purchase that completed during the drop.
                    initialize()
                }
                BillingClient.BillingResponseCode.OK -> {
                    purchases?.forEach { purchase ->
                        handlePurchase(purchase)
                    }
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // Re-querying sends the owned item through handlePurchase, so the flag is set
                    // even though this result carried no purchase list.
                    queryPurchases()
                }
                else -> {
                    Log.e(LOG_TAG, result.debugMessage)
                }
            }
        }
    }

    init {
        billingClient = BillingClient.newBuilder(application)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * When the client is already connected, this only refreshes details and purchases; otherwise
     * the queries wait for setup to succeed.
     */
    fun initialize() {
        if (billingClient.isReady) {
            querySkuDetails()
            queryPurchases()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails()
                        queryPurchases()
                    } else {
                        Log.e(LOG_TAG, result.debugMessage)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Reconnects without limit every time the service disconnects.
                    initialize()
                }
            })
        }
    }

    fun close() {
        billingClient.endConnection()
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The outcome is delivered to purchaseUpdateListener, not returned here.
        billingClient.launchBillingFlow(activity, params)
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(Skus.INAPP_SKUS).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailsList?.forEach { skuDetails ->
                    handleSkuDetails(skuDetails)
                }
            } else {
                Log.e(LOG_TAG, result.debugMessage)
            }
        }
    }

    private fun queryPurchases() {
        // A synchronous call that returns purchases known to the client.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // Routed through the listener with an OK code, so it takes the same handlePurchase
            // path as a fresh purchase.
            purchaseUpdateListener.onPurchasesUpdated(result.billingResult, result.purchasesList)
        } else {
            Log.e(LOG_TAG, result.billingResult.debugMessage)
        }
    }

    private fun handleSkuDetails(skuDetails: SkuDetails) {
        when (skuDetails.sku) {
            Skus.REMOVE_ADS -> {
                removeAdsSkuDetails.postValue(skuDetails)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending purchases are skipped here and are handled when a later update or query reports
        // them as PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(params) { result ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Ownership is granted only after the acknowledgement succeeds; a failed
                        // acknowledgement is logged and retried on the next queryPurchases.
                        setPurchased(purchase.sku)
                    } else {
                        Log.e(LOG_TAG, result.debugMessage)
                    }
                }
            } else {
                setPurchased(purchase.sku)
            }
        }
    }

    private fun setPurchased(skuId: String) {
        // Any SKU without a branch is ignored.
        when (skuId) {
            Skus.REMOVE_ADS -> {
                removeAdsPurchased.postValue(true)
            }
        }
    }

    companion object {

        private const val LOG_TAG = "BillingRepository"

        @Volatile
        private var INSTANCE: BillingRepository? = null

        fun getInstance(application: Application) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(application).also {
                    INSTANCE = it
                }
            }
    }
}
