// Stand-in for the Play Billing client 3.x: result code plus debug message of a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
