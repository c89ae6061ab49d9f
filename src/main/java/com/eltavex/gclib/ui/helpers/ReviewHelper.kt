package com.eltavex.gclib.ui.helpers

import androidx.lifecycle.Observer
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.eltavex.gclib.ui.activities.BaseMainActivity
import com.eltavex.gclib.userdata.UserDataViewModel

class ReviewHelper(private val baseMainActivity: BaseMainActivity) {
    private lateinit var manager: ReviewManager
    private var userDataViewModel: UserDataViewModel = baseMainActivity.userDataViewModel

    init {
        // Each change in either statistic rechecks the threshold.
        val observer = Observer<Long> { handleStatisticChange() }
        userDataViewModel.statisticUserActionCount.observe(baseMainActivity, observer)
        userDataViewModel.statisticReviewRequestCount.observe(baseMainActivity, observer)
    }

    private fun handleStatisticChange() {
        if (shouldAsk()) {
            review()
        }
    }

    private fun review() {
        if (!::manager.isInitialized) {
            // Created on the first review attempt and reused after that.
            manager = ReviewManagerFactory.create(baseMainActivity)
        }
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(baseMainActivity, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown.
                    if (it.isSuccessful) {
                        // Counted only when the launch task succeeds. After a failure, the
                        // threshold stays the same, so the next action asks again.
                        userDataViewModel.addReviewRequest()
                    }
                }
            }
        }
    }

    private fun shouldAsk(): Boolean {
        // Missing statistics count as zero; a request count not loaded yet asks nothing.
        val actionCount = userDataViewModel.statisticUserActionCount.value ?: 0
        val reviewRequestCount = userDataViewModel.statisticReviewRequestCount.value ?: return false
        // First ask after 30 actions, each earlier request raises the threshold by 5
        val actionRequired = 30 + reviewRequestCount * 5
        return actionCount >= actionRequired
    }
}
