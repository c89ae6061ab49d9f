/*
 * Exposes the shared billing repository to the UI. Creating the ViewModel starts the billing
 * connection and hands out the repository's LiveData as read-only types. Clearing it ends the
 * connection on that shared repository.
 */
package com.eltavex.gclib.billing

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.android.billingclient.api.SkuDetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = BillingRepository.getInstance(application)
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)

    val removeAdsSkuDetails: LiveData<SkuDetails?>
    val removeAdsPurchased: LiveData<Boolean>

    init {
        // Connecting here means the SKU details and purchase state begin loading as soon as any
        // screen creates this ViewModel.
        repository.initialize()

        removeAdsSkuDetails = repository.removeAdsSkuDetails
        removeAdsPurchased = repository.removeAdsPurchased
    }

    override fun onCleared() {
        super.onCleared()
        // The repository is a process-wide singleton, so this ends the connection for every user
        // of it.
        repository.close()
        viewModelScope.coroutineContext.cancel()
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        repository.purchase(activity, skuDetails)
    }
}
