// Stand-in for the Google Mobile Ads SDK: rewarded ad load and show callbacks.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(error: LoadAdError?) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}

    open fun onRewardedAdClosed() {}

    open fun onUserEarnedReward(reward: RewardItem) {}

    open fun onRewardedAdFailedToShow(adError: AdError) {}
}
