/*
 * Robolectric tests that drive UserDataViewModel, and at times the repository or database
 * directly, then wait for its LiveData with the shared await helper, which idles the main looper
 * until a condition holds. tearDown clears the process-wide singletons and deletes the database
 * after every test, so rows and instances never carry over from one case to the next.
 */
package com.eltavex.gclib.userdata

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.eltavex.gclib.R
import com.eltavex.gclib.await
import com.eltavex.gclib.resetProcessState
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.Setting
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetProcessState()

    /**
     * Blocks the test thread until the job ends without idling the main looper meanwhile, so this
     * suits only jobs that need no main-thread step.
     */
    private fun Job.await() = runBlocking { join() }

    @Test
    fun writesAreReadBackReplacedAndCounted() {
        val vm = UserDataViewModel(app)
        // An empty forever-observer keeps each LiveData active, so that its value is loaded and
        // kept current.
        listOf(vm.poiStatusList, vm.settingsList, vm.filterStatusList, vm.statisticUserActionCount,
            vm.statisticReviewRequestCount).forEach { it.observeForever {} }
        fun write(completed: Boolean, theme: String) {
            vm.upsert(PoiStatus("boss_1", "boss", completed)).await()
            vm.setFilters(listOf(FilterStatus("chest", completed))).await()
            // The dialog hands back the statistic rows it read; they must not reset the count.
            vm.setSettings(listOf(Setting("theme", theme), Setting("statistic_user_action_count", "0"))).await()
        }
        write(true, "1")
        vm.addReviewRequest()
        // Each write call makes three counted writes, so the count reaches 3 here and 6 after the
        // second call; the review request count reaches 1.
        await { vm.statisticUserActionCount.value == 3L && vm.statisticReviewRequestCount.value == 1L }
        write(false, "2")
        await {
            vm.statisticUserActionCount.value == 6L &&
                vm.poiStatusList.value == listOf(PoiStatus("boss_1", "boss", false)) &&
                vm.filterStatusList.value == listOf(FilterStatus("chest", false)) &&
                vm.settingsList.value?.filter { it.id == "theme" } == listOf(Setting("theme", "2"))
        }
    }

    @Test
    fun adFreeHourFollowsRewardTimeAndEndsWithTimer() {
        val repository = UserDataRepository.getInstance(app)
        // Stored one hour and one millisecond ago, so the reward has already run out and the first
        // value must be false.
        runBlocking { repository.upsert(Reward("1_HOUR_AD_FREE", Date(System.currentTimeMillis() - 3600001))) }
        val vm = UserDataViewModel(app)
        vm.reward1HourAdFreeActive.observeForever {}
        await { vm.reward1HourAdFreeActive.value != null }
        assertFalse(vm.reward1HourAdFreeActive.value!!)

        vm.earnedReward("1_HOUR_AD_FREE").await()
        await { vm.reward1HourAdFreeActive.value == true }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Time is advanced on the simulated main looper: 59 minutes after the reward was earned it
        // is still active, and at 61 minutes it has ended.
        mainLooper.idleFor(Duration.ofMinutes(59))
        assertTrue(vm.reward1HourAdFreeActive.value!!)
        mainLooper.idleFor(Duration.ofMinutes(2))
        await { vm.reward1HourAdFreeActive.value == false }
    }

    @Test
    fun version1DatabaseOpensAtVersion6KeepingItsRows() {
        val file = app.getDatabasePath("user_data_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE PoiStatus (id TEXT NOT NULL, type TEXT NOT NULL, completed INTEGER NOT NULL, PRIMARY KEY(id, type))")
            execSQL("INSERT INTO PoiStatus (id, type, completed) VALUES (?, ?, ?)", arrayOf("boss_2", "boss", 1))
            // Marks the file as schema version 1, so opening it through Room has to migrate it up
            // to version 6.
            execSQL("PRAGMA user_version = 1")
            close()
        }
        assertEquals(6, UserDataDb.getInstance(app).openHelper.readableDatabase.version)
        val vm = UserDataViewModel(app)
        vm.poiStatusList.observeForever {}
        await { vm.poiStatusList.value != null }
        // The stored 1 in completed is read back as true.
        assertEquals(listOf(PoiStatus("boss_2", "boss", true)), vm.poiStatusList.value)
    }

    @Test
    fun failingWriteShowsToastAndReturns() {
        val vm = UserDataViewModel(app)
        // Without the Settings table, the next settings write fails inside the view model.
        UserDataDb.getInstance(app).openHelper.writableDatabase.execSQL("DROP TABLE Settings")
        // The toast is shown on the main thread, so the job is awaited by idling it, not joined.
        val job = vm.upsert(Setting("theme", "1"))
        await { job.isCompleted }
        // A job that ended with an uncaught exception would count as cancelled, so this shows the
        // failure was handled.
        assertFalse(job.isCancelled)
        assertEquals(app.getString(R.string.error_user_data_write), ShadowToast.getTextOfLatestToast())
    }
}
