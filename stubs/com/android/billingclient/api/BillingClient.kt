// Stand-in for the Play Billing client 3.x: connects at once, lists one placeholder-priced item
// per requested id, never charges or grants anything, and reports only purchases added by tests.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.map { SkuDetails(it, PLACEHOLDER_PRICE) }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList())
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val owned = synchronized(ownedPurchases) { ownedPurchases.toMutableList() }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), owned)
    }

    /** Nothing can be paid here: the purchases listener always gets a failing result. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(
            BillingResponseCode.BILLING_UNAVAILABLE,
            "Billing stand-in: no payment possible, ${params.skuDetails.sku} was not bought"
        )
        purchasesListener.onPurchasesUpdated(result, null)
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        synchronized(ownedPurchases) {
            ownedPurchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        private const val PLACEHOLDER_PRICE = "\$0.99"

        /** Test-only: purchases that queryPurchases reports as owned. Empty unless a test adds one. */
        val ownedPurchases: MutableList<Purchase> = mutableListOf()

        fun newBuilder(context: Context) = Builder()
    }
}
