// Stand-in for the Play Billing client 3.x: id and display price of a purchasable item.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
