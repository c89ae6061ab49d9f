// Stand-in for the Play In-App Review API: both flows succeed at once and show nothing.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Unit> = Task(Unit)
}

object ReviewManagerFactory {
    fun create(context: Context) = ReviewManager()
}
