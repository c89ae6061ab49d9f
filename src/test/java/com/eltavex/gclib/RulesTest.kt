/*
 * Robolectric tests of library rules that sit below the UI: parsing data.json, errors for missing
 * assets, and how the filter dialog fills in and drops types. They also check when AdHelper loads
 * ads and at which action counts a review is requested. gameMap is parsed lazily from the app's
 * assets. Tests that need an activity start MainActivity and settle first. resetProcessState
 * clears process-wide state after each test.
 */
package com.eltavex.gclib

import android.content.DialogInterface
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.eltavex.gcgrbreakpoint.MainActivity
import com.eltavex.gclib.assets.AssetViewModel
import com.eltavex.gclib.assets.DefaultAssetDataConverter
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.ui.dialogs.PoiFilterDialog
import com.eltavex.gclib.ui.helpers.AdHelper
import com.eltavex.gclib.userdata.UserDataRepository
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.Setting
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val converter = DefaultAssetDataConverter()
    private val gameMap by lazy { converter.jsonToGameMap(app.assets.open("data.json").reader().readText()) }

    @After
    fun tearDown() = resetProcessState()

    private fun startActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    @Test
    fun converterParsesMapAndRejectsOtherData() {
        // boss_2 is the only POI in data.json with angle 45.
        assertEquals("boss_2", gameMap.pois.single { it.angle == 45 }.id)
        assertEquals(setOf("chest", "boss", "shrine"), gameMap.poiTypes.keys)
        assertEquals(3, gameMap.labels!!.size)
        // dataToGameMap is private, so it is reached by reflection. A reflective call wraps any
        // thrown error in InvocationTargetException, hence the check on its cause.
        val dataToGameMap = DefaultAssetDataConverter::class.java.getDeclaredMethod("dataToGameMap", Any::class.java)
            .apply { isAccessible = true }
        val thrown = assertThrows(InvocationTargetException::class.java) { dataToGameMap.invoke(converter, "{}") }
        assertTrue(thrown.cause is TypeCastException)
    }

    @Test
    fun missingAssetsThrowIOException() {
        // Tile paths under none/ point at no asset.
        fun info(name: String, dataPath: String) = MapInfo(name, dataPath, converter, 1f, 256) { r, c -> "none/${c}x$r.jpg" }
        // The first map has data but no tiles, so getTile throws IOException itself. getMap on the
        // second wraps the IOException from the missing none.json, so only the cause is checked.
        val vm = AssetViewModel(app, listOf(info("rules missing tiles", "data.json"), info("rules missing data", "none.json")))
        assertThrows(IOException::class.java) { vm.getTile("rules missing tiles", 0, 0) }
        val thrown = assertThrows(Exception::class.java) { vm.getMap("rules missing data") }
        assertTrue(thrown.cause is IOException)
    }

    @Test
    fun filterDialogTicksMissingTypesAndDropsUnknownIds() {
        var result: List<FilterStatus>? = null
        // Stored filters are boss off and ghost, a type the map lacks. Confirming at once gives
        // three entries: chest and shrine added as ticked, boss kept off, and ghost dropped.
        PoiFilterDialog(startActivity(), gameMap.poiTypes, emptyMap())
            .show(listOf(FilterStatus("boss", false), FilterStatus("ghost", false))) { result = it }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { result != null }
        assertEquals(setOf(FilterStatus("chest", true), FilterStatus("boss", false), FilterStatus("shrine", true)),
            result!!.toSet())
        assertEquals(3, result!!.size)
    }

    @Test
    fun adHelperLoadsRewardedAdOnlyWhenAllowedAndAddsBannerOnce() {
        val activity = startActivity()
        val container = FrameLayout(activity)
        val adInfo = MutableLiveData<AdHelper.AdInfo>()
        val adHelper = AdHelper(activity, container, R.string.banner_ad_unit_id, R.string.rewarded_ad_unit_id,
            activity.userDataViewModel, adInfo)
        // The ad-free hour runs, then the product is bought: neither loads a rewarded ad or a banner.
        for (state in listOf(AdHelper.AdInfo(true, true), AdHelper.AdInfo(false, false))) {
            adInfo.value = state
            settle()
            assertEquals(false, adHelper.isRewardedAdAvailable.value)
            assertEquals(0, container.childCount)
        }
        // Three identical updates must still add only one banner.
        repeat(3) { adInfo.value = AdHelper.AdInfo(true, false); settle() }
        assertEquals(true, adHelper.isRewardedAdAvailable.value)
        assertEquals(1, container.childCount)
    }

    @Test
    fun reviewIsAskedAt30ActionsThenAt35() {
        val vm = startActivity().userDataViewModel
        val repository = UserDataRepository.getInstance(app)
        // A count of its own, so the view model's request count stays as the app leaves it.
        val requests = repository.getStatisticReviewRequestCountLiveData().apply { observeForever {} }
        // Pairs of stored action count and expected request count: 29 gives none, 30 gives one, 34
        // still one, and 35 a second.
        for ((actions, expected) in listOf(29L to 0L, 30L to 1L, 34L to 1L, 35L to 2L)) {
            // Written straight through the repository, because upserting a single setting does not
            // count as a user action.
            runBlocking { repository.upsert(Setting("statistic_user_action_count", actions.toString())) }
            // Waits until the view model sees the new count and the request count matches.
            await { vm.statisticUserActionCount.value == actions && requests.value == expected }
            settle()
            assertEquals("after $actions actions", expected, requests.value)
        }
    }
}
