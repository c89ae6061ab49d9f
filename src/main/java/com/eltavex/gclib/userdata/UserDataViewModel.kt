/*
 * Exposes stored user data (POI statuses, settings, filters, statistics) to the UI as LiveData
 * read from the shared repository, and sends writes to it on an IO coroutine scope, returning the
 * Job so callers can wait for them. It also derives whether a one-hour ad-free reward is active. A
 * mediator watches the stored reward, compares its timestamp plus one hour with the current time,
 * and starts a countdown that flips the flag to false at expiry. onCleared closes the repository
 * connections and cancels any running countdown.
 */
package com.eltavex.gclib.userdata

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.Setting
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UserDataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Writes launched here run off the main thread, so results reach the UI only through the
     * repository's LiveData.
     */
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.IO)
    private val repository: UserDataRepository =
        UserDataRepository.getInstance(application)

    val poiStatusList: LiveData<List<PoiStatus>>
    val settingsList: LiveData<List<Setting>>
    val filterStatusList: LiveData<List<FilterStatus>>
    val statisticUserActionCount: LiveData<Long>
    val statisticReviewRequestCount: LiveData<Long>
    val reward1HourAdFreeActive: LiveData<Boolean>

    /**
     * Mutable backing value for reward1HourAdFreeActive, set only by the reward source and the
     * countdown.
     */
    private var reward1HourAdFree = MediatorLiveData<Boolean>()
    private var reward1HourAdFreeTimer: CountDownTimer? = null

    init {
        poiStatusList = repository.getPoiStatusListLiveData()
        settingsList = repository.getSettingsListLiveData()
        filterStatusList = repository.getFilterStatusListLiveData()
        statisticUserActionCount = repository.getStatisticUserActionCountLiveData()
        statisticReviewRequestCount = repository.getStatisticReviewRequestCountLiveData()

        reward1HourAdFreeActive = reward1HourAdFree
        reward1HourAdFree.addSource(repository.getReward1HourAdFree()) { reward ->
            reward1HourAdFreeTimer?.cancel()
            reward1HourAdFreeTimer = null

            if (reward == null) {
                reward1HourAdFree.postValue(false)
            } else {
                val now = Date()
                // The window ends 3,600,000 ms after the reward timestamp; a reward at 10:00
                // checked at 10:20 is active, with a 40-minute countdown.
                val endDate = Date(reward.timestamp.time + 3600000L)

                if (now.before(endDate)) {
                    reward1HourAdFree.postValue(true)
                    startReward1HourAdFreeTimer(now, endDate)
                } else {
                    reward1HourAdFree.postValue(false)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        repository.endDataSourceConnections()
        reward1HourAdFreeTimer?.cancel()
        reward1HourAdFreeTimer = null
    }

    fun getPoiStatus(id: String): LiveData<PoiStatus> {
        return repository.getPoiStatus(id)
    }

    fun getSetting(id: String): LiveData<Setting> {
        return repository.getSetting(id)
    }

    fun upsert(poiStatus: PoiStatus): Job {
        return viewModelScope.launch {
            repository.upsert(poiStatus)
        }
    }

    fun setSettings(settings: List<Setting>): Job {
        return viewModelScope.launch {
            repository.setSettings(settings)
        }
    }

    fun upsert(setting: Setting): Job {
        return viewModelScope.launch {
            repository.upsert(setting)
        }
    }

    fun setFilters(filters: List<FilterStatus>): Job {
        return viewModelScope.launch {
            repository.setFilters(filters)
        }
    }

    fun earnedReward(key: String): Job {
        return viewModelScope.launch {
            // The current time stored here is where the one-hour window starts.
            repository.upsert(Reward(key, Date()))
        }
    }

    fun addReviewRequest() {
        // Unlike the other writes, this runs on the caller's thread, not in viewModelScope.
        repository.addReviewRequest()
    }

    private fun startReward1HourAdFreeTimer(now: Date, endDate: Date) {
        // Counts down the remaining milliseconds; onTick does nothing, and only onFinish ends the
        // reward.
        reward1HourAdFreeTimer = object : CountDownTimer(endDate.time - now.time, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                reward1HourAdFree.postValue(false)
                reward1HourAdFreeTimer = null
            }
        }
        reward1HourAdFreeTimer?.start()
    }
}
