// Stand-in for the Google Mobile Ads SDK: error types (never produced by the stand-ins).
package com.google.android.gms.ads

open class AdError

class LoadAdError : AdError()
