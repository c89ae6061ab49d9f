/*
 * Keeps the app's user data in a Room database: point-of-interest statuses, filter choices,
 * settings, rewards, and two usage counters. Reads are exposed as LiveData, and writes are exposed
 * as suspend functions. Every write goes through write, which runs its block as a single Room
 * transaction and reports a failure as a toast instead of throwing it. The two counters are rows
 * of the Settings table, bumped inside the same transaction as the change that counts as a user
 * action. getInstance hands out the single repository, and endDataSourceConnections closes the
 * database.
 */
package com.eltavex.gclib.userdata

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.room.withTransaction
import com.eltavex.gclib.R
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.Setting
import com.eltavex.gclib.utils.DatabaseManager
import com.eltavex.gclib.utils.handleNonFatalErrorAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One instance per process. Every member asks the DatabaseManager for the database, so a call
 * after endDataSourceConnections opens it again.
 */
class UserDataRepository private constructor(private val application: Application) {

    /**
     * The manager is given one lambda that gets the UserDataDb singleton and one that drops it, so
     * the repository never keeps a database reference of its own.
     */
    private val databaseManager = DatabaseManager(
        { UserDataDb.getInstance(application) },
        { UserDataDb.clearInstance() }
    )
    /**
     * A scope on the IO dispatcher that lets addReviewRequest start a write from non-suspending
     * code; nothing in this class cancels it.
     */
    private val ioScope = CoroutineScope(Job() + Dispatchers.IO)

    fun getPoiStatusListLiveData(): LiveData<List<PoiStatus>> =
        databaseManager.getDatabase().poiStatusDao().getAll()

    fun getSettingsListLiveData(): LiveData<List<Setting>> =
        databaseManager.getDatabase().settingsDao().getAll()

    fun getFilterStatusListLiveData(): LiveData<List<FilterStatus>> =
        databaseManager.getDatabase().filterStatusDao().getAll()

    fun getPoiStatus(id: String): LiveData<PoiStatus> =
        databaseManager.getDatabase().poiStatusDao().getById(id)

    fun getSetting(id: String): LiveData<Setting> =
        databaseManager.getDatabase().settingsDao().getById(id)

    fun getReward1HourAdFree(): LiveData<Reward?> =
        databaseManager.getDatabase().rewardDao().getNewest(REWARD_1_HOUR_AD_FREE)

    fun getStatisticUserActionCountLiveData(): LiveData<Long> =
        getStatisticLiveData(STATISTIC_USER_ACTION_COUNT)

    fun getStatisticReviewRequestCountLiveData(): LiveData<Long> =
        getStatisticLiveData(STATISTIC_REVIEW_REQUEST_COUNT)

    suspend fun upsert(poiStatus: PoiStatus) = write { db ->
        db.poiStatusDao().upsert(poiStatus)
        // Bumped inside the same transaction as the status, so a failed upsert rolls back the
        // count too.
        incrementStatistic(db, STATISTIC_USER_ACTION_COUNT)
    }

    suspend fun upsert(setting: Setting) = write { db -> db.settingsDao().upsert(setting) }

    suspend fun upsert(reward: Reward) = write { db -> db.rewardDao().upsert(reward) }

    suspend fun setSettings(settings: List<Setting>) = write { db ->
        // The dialog hands back every stored row, so the statistics it read are left out and
        // cannot overwrite newer counts.
        settings.filter { it.id != STATISTIC_USER_ACTION_COUNT && it.id != STATISTIC_REVIEW_REQUEST_COUNT }
            .forEach { db.settingsDao().upsert(it) }
        // Counts one user action per call, however many settings the list carried, including an
        // empty list.
        incrementStatistic(db, STATISTIC_USER_ACTION_COUNT)
    }

    suspend fun setFilters(filters: List<FilterStatus>) = write { db ->
        db.filterStatusDao().upsertAll(filters)
        incrementStatistic(db, STATISTIC_USER_ACTION_COUNT)
    }

    /**
     * Returns at once; the count rises later on the IO scope, and a failure shows only as the
     * write's toast.
     */
    fun addReviewRequest() {
        ioScope.launch {
            write { db -> incrementStatistic(db, STATISTIC_REVIEW_REQUEST_COUNT) }
        }
    }

    fun endDataSourceConnections() {
        databaseManager.closeDatabase()
    }

    // Distinct, so a write of another setting does not report the same count again.
    private fun getStatisticLiveData(id: String): LiveData<Long> =
        Transformations.distinctUntilChanged(Transformations.map(databaseManager.getDatabase().settingsDao().getById(id)) { setting ->
            setting?.value?.toLong() ?: 0L
        })

    /**
     * Runs the block in one transaction; a failure is logged and shown as a toast, not thrown.
     */
    private suspend fun write(block: suspend (UserDataDb) -> Unit) {
        handleNonFatalErrorAsync(application, R.string.error_user_data_write) {
            val db = databaseManager.getDatabase()
            // withTransaction commits only if block returns normally, so a status and its counter
            // bump are stored together or not at all.
            db.withTransaction { block(db) }
        }
    }

    /**
     * Statistics are stored as decimal strings in the Settings table; a missing row counts as 0.
     */
    private suspend fun incrementStatistic(db: UserDataDb, id: String) {
        // A raw query reads the current value inside the transaction, which the LiveData getter
        // cannot do. A stored "29" gives 29, and the row is rewritten as "30". A value that is not
        // a decimal number makes toLong throw, which write turns into the error toast.
        val count = db.query("SELECT value FROM Settings WHERE id = ?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).toLong() else 0L
        }
        db.settingsDao().upsert(Setting(id, (count + 1).toString()))
    }

    companion object {

        private const val REWARD_1_HOUR_AD_FREE = "1_HOUR_AD_FREE"
        private const val STATISTIC_USER_ACTION_COUNT = "statistic_user_action_count"
        private const val STATISTIC_REVIEW_REQUEST_COUNT = "statistic_review_request_count"

        @Volatile
        private var INSTANCE: UserDataRepository? = null

        fun getInstance(application: Application) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserDataRepository(application).also {
                    INSTANCE = it
                }
            }
    }
}
