/*
 * Shows a banner ad and a rewarded ad inside an activity, steered by an observed AdInfo value.
 * Each AdInfo change runs showOrHideBanner and then loadRewardedAd. Whichever of them first finds
 * the SDK not yet set up starts initialization, and the completion listener runs both again so the
 * skipped work happens afterwards. The banner lives in adContainer, and the rewarded ad is held in
 * one field whose readiness is published through isRewardedAdAvailable.
 */
package com.eltavex.gclib.ui.helpers

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.eltavex.gclib.userdata.UserDataViewModel

class AdHelper(
    private val activity: AppCompatActivity,
    private val adContainer: FrameLayout,
    private val bannerAdId: Int,
    private val rewardedAdId: Int,
    private val userDataViewModel: UserDataViewModel,
    private val adInfo: LiveData<AdInfo>
) {
    /**
     * admobInitializing stops a second initialize call while the first is still pending, and
     * admobInitialized gates every ad request.
     */
    private var admobInitialized = false
    private var admobInitializing = false
    /**
     * This is non-null from the moment a load starts, so a load still in flight also blocks new
     * requests.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * This is set once a banner is added and cleared when the container is emptied, so repeated
     * AdInfo changes never stack banners.
     */
    private var bannerAdRequested = false
    /**
     * postValue lets the SDK callbacks set this from any thread, and observers see only the latest
     * value.
     */
    private val rewardedAdAvailable = MutableLiveData(false)
    val isRewardedAdAvailable: LiveData<Boolean>
        get() = rewardedAdAvailable

    init {
        // Observation is tied to the activity lifecycle, so updates arrive only while it is
        // started.
        adInfo.observe(activity) {
            showOrHideBanner()
            loadRewardedAd()
        }
    }


    /**
     * A null AdInfo or a null adFreeRewardActive counts as active, so nothing loads until the
     * AdInfo is known; a null canPurchaseRemoveAds does not block. For example, AdInfo(true,
     * false) and AdInfo(null, false) both load, while AdInfo(true, null) does not.
     */
    fun loadRewardedAd() {
        // Don't request new ad if one is loaded, if adFree reward is active or if user do not want ads
        if (rewardedAd != null || adInfo.value?.adFreeRewardActive != false || adInfo.value?.canPurchaseRemoveAds == false) {
            return
        }

        // Make sure admob is initialized
        if (!admobInitialized) {
            initAdmobOnce()
            // This returns without loading; the initialization listener calls loadRewardedAd
            // again.
            return
        }

        // Create ad object
        rewardedAd = RewardedAd(activity, activity.getString(rewardedAdId))

        // Create callback
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                rewardedAdAvailable.postValue(true)
            }

            override fun onRewardedAdFailedToLoad(error: LoadAdError?) {
                rewardedAdAvailable.postValue(false)
                // Clearing the field lets the next AdInfo change or the next call retry the load.
                rewardedAd = null
            }
        }

        // Request ad
        rewardedAd!!.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    fun showRewardedAd() {
        // Check if loaded
        if (rewardedAd == null || !rewardedAd!!.isLoaded) {
            return
        }
        // Don't show new ad if adFree reward is active
        if (adInfo.value!!.adFreeRewardActive != false) {
            return
        }
        // Don't show new ad if user do not want ads
        if (adInfo.value?.canPurchaseRemoveAds == false) {
            return
        }
        // Make sure admob is initialized
        if (!admobInitialized) {
            initAdmobOnce()
            return
        }

        val adCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
            }

            // Every ending below drops the ad, and a new one is requested only by the next
            // loadRewardedAd call.
            override fun onRewardedAdClosed() {
                rewardedAd = null
                rewardedAdAvailable.postValue(false)
            }

            override fun onUserEarnedReward(reward: RewardItem) {
                rewardedAd = null
                rewardedAdAvailable.postValue(false)
                // The reward is reported to the view model under a fixed key.
                userDataViewModel.earnedReward("1_HOUR_AD_FREE")
            }

            override fun onRewardedAdFailedToShow(adError: AdError) {
                rewardedAd = null
                rewardedAdAvailable.postValue(false)
            }
        }
        rewardedAd?.show(activity, adCallback)
    }

    private fun initAdmobOnce() {
        if (admobInitialized || admobInitializing) {
            return
        }

        admobInitializing = true
        MobileAds.initialize(activity, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus?) {
                // The request configuration is applied before the rerun steps below make their
                // first requests.
                MobileAds.setRequestConfiguration(requestConfiguration)
                admobInitialized = true
                admobInitializing = false
                // These rerun the steps whose callers returned early while the SDK was
                // uninitialized.
                showOrHideBanner()
                loadRewardedAd()
            }
        })
    }

    /**
     * The banner is shown only when canPurchaseRemoveAds is exactly true and adFreeRewardActive is
     * exactly false. Any other pair, such as AdInfo(true, null), removes it.
     */
    private fun showOrHideBanner() {
        if (adInfo.value == null) {
            return
        }
        // Show banner if allowed by 1: user and 2: adFreeReward
        if (adInfo.value!!.canPurchaseRemoveAds == true && adInfo.value!!.adFreeRewardActive == false) {
            // Make sure admob is initialized
            if (!admobInitialized) {
                initAdmobOnce()
                return
            }
            // Make sure to request only once
            if (bannerAdRequested) {
                return
            }
            // Create ad object
            val adView = AdView(activity)
            adView.adUnitId = activity.getString(bannerAdId)
            adView.adSize = AdSize.BANNER
            // Put ad object into adContainer
            adContainer.addView(adView)
            // Request ad
            adView.loadAd(AdRequest.Builder().build())
            bannerAdRequested = true
        } else {
            // Delete ad from adContainer, destroying it so its resources are released
            for (i in 0 until adContainer.childCount) (adContainer.getChildAt(i) as? AdView)?.destroy()
            // This removes every child of the container, including views that are not ads.
            adContainer.removeAllViews()
            // Resetting the flag lets a later show add a fresh banner.
            bannerAdRequested = false
        }
    }

    data class AdInfo(val canPurchaseRemoveAds: Boolean?, val adFreeRewardActive: Boolean?)

    companion object {
        private val testDevices = listOf(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "D12609B00E2D5A81B25109C0A5F2D094",
            "F135F5FF1E93B563A82E4706E294400A"
        )
        /**
         * This is applied in the initialization listener, so it marks the listed devices as test
         * devices only after the SDK is set up.
         */
        val requestConfiguration: RequestConfiguration =
            RequestConfiguration.Builder().setTestDeviceIds(testDevices).build()
    }
}
