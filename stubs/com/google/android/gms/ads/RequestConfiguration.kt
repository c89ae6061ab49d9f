// Stand-in for the Google Mobile Ads SDK: request settings (test device ids).
package com.google.android.gms.ads

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { ids = testDeviceIds }

        fun build() = RequestConfiguration(ids)
    }
}
