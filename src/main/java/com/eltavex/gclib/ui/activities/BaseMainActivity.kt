/*
 * Hosts a set of map screens in one activity and themes the toolbar, drawer, status bar and
 * buttons from ResourceIds. When there is more than one MapInfo, each becomes a drawer entry, and
 * picking one swaps in a cached MapFragment. The search query comes from a search intent and is
 * cleared when the search item collapses. It is stored and pushed to the active fragment, then
 * reapplied whenever the map changes. Ad state is merged from the reward flag and two billing
 * LiveData into adInfoLiveData, which drives the remove-ads menu item, the thanks item and the
 * floating remove-ads button. The view models are created lazily through getters, so onCreate can
 * use them in any order.
 */
package com.eltavex.gclib.ui.activities

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.AssetViewModel
import com.eltavex.gclib.assets.AssetViewModelFactory
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.billing.BillingViewModel
import com.eltavex.gclib.ui.dialogs.MessageDialogs
import com.eltavex.gclib.ui.dialogs.RemoveAdsDialog
import com.eltavex.gclib.ui.dialogs.SettingsDialog
import com.eltavex.gclib.ui.fragments.MapFragment
import com.eltavex.gclib.ui.helpers.AdHelper
import com.eltavex.gclib.ui.helpers.ReviewHelper
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.UserDataViewModel
import com.eltavex.gclib.userdata.entities.Setting
import java.util.Objects

/**
 * Subclasses supply the maps, which must not be empty because onCreate calls maps.first().
 * dynamicLabels is passed straight to SettingsDialog, and wipMessageVersion enables the
 * work-in-progress dialog.
 */
open class BaseMainActivity(
    private val maps: List<MapInfo>,
    private val resourceIds: ResourceIds,
    private val dynamicLabels: Boolean,
    private val wipMessageVersion: Int? = null
) : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The WIP dialog is shown only when both wipMessage and the activity's wipMessageVersion are
     * non-null.
     */
    data class ResourceIds(@StringRes val aboutMessageString: Int,
                           @StringRes val bannerAdUnitString: Int,
                           @StringRes val rewardedAdUnitString: Int,
                           @ColorRes val primaryColor: Int,
                           @ColorRes val mapBackgroundColor: Int,
                           @StringRes val wipMessage: Int? = null)

    private lateinit var adHelper: AdHelper
    /**
     * Keyed by MapInfo.name, so map names must be unique. Each fragment is created once and the
     * same instance is reused when the user switches back to that map.
     */
    private val mapFragments: HashMap<String, MapFragment> = hashMapOf()
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var settingsDialog: SettingsDialog
    private lateinit var changeMapButton: FloatingActionButton
    private lateinit var removeAdsButton: ExtendedFloatingActionButton
    /**
     * Must be created in onCreate before AdHelper, because AdHelper receives this instance.
     */
    private lateinit var adInfoLiveData: MediatorLiveData<AdHelper.AdInfo>
    /**
     * Null until onCreateOptionsMenu runs. Ad updates that arrive earlier skip these items through
     * the safe calls, and onCreateOptionsMenu then replays the latest value.
     */
    private var removeAdsMenuItem: MenuItem? = null
    private var thanksMenuItem: MenuItem? = null
    /**
     * Assigned by switchToMapFragment during onCreate, before any menu, search or drawer callback
     * reads it.
     */
    private lateinit var activeMap: String
    /**
     * The last search text, or null when cleared. It is kept here so that a map shown later is
     * filtered the same way.
     */
    private var query: String? = null
    private var assetViewModelOrNull: AssetViewModel? = null
    private var userDataViewModelOrNull: UserDataViewModel? = null
    private var billingViewModelOrNull: BillingViewModel? = null
    private var reviewHelper: ReviewHelper? = null

    /**
     * ViewModelProvider scoped to this activity returns the same instance across configuration
     * changes. The field only caches that lookup, and the factory is needed to hand the maps to
     * AssetViewModel.
     */
    val assetViewModel: AssetViewModel
        get() {
            if (assetViewModelOrNull == null) {
                val assetViewModelFactory = AssetViewModelFactory(application, maps)
                assetViewModelOrNull = ViewModelProvider(this, assetViewModelFactory)[AssetViewModel::class.java]
            }
            return assetViewModelOrNull!!
        }

    val userDataViewModel: UserDataViewModel
        get() {
            if (userDataViewModelOrNull == null) {
                userDataViewModelOrNull = ViewModelProvider(this)[UserDataViewModel::class.java]
            }
            return userDataViewModelOrNull!!
        }

    val billingViewModel: BillingViewModel
        get() {
            if (billingViewModelOrNull == null) {
                billingViewModelOrNull = ViewModelProvider(this)[BillingViewModel::class.java]
            }
            return billingViewModelOrNull!!
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_main)

        //Attach toolbar to activity
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(getColor(resourceIds.primaryColor))
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        changeMapButton = findViewById(R.id.change_map_button)
        removeAdsButton = findViewById(R.id.remove_ads_button)
        val adFrameLayout = findViewById<FrameLayout>(R.id.ad_frame)

        // With a single map, the drawer is locked closed and the change-map button is hidden.
        // navigationView is then never assigned, which is fine because onNavigationItemSelected is
        // reachable only through the drawer.
        if (maps.size > 1) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close)
            toggle.isDrawerIndicatorEnabled = true
            toggle.syncState()
            drawerLayout.addDrawerListener(toggle)

            navigationView = findViewById(R.id.navigation_view)
            navigationView.setNavigationItemSelectedListener(this)
            for (map in maps) {
                navigationView.menu.add(map.name)
            }

            // Drawer items follow the order of maps, so checking item 0 matches the
            // switchToMapFragment(maps.first()) call below.
            val firstMenuItem = navigationView.menu.getItem(0)
            firstMenuItem.isChecked = true
            // The first matching state wins. Checked items get the primary color, and the empty
            // state set matches every other item, which gets the theme's textColorPrimary.
            val colorStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(getColor(resourceIds.primaryColor), getAttributeColor(android.R.attr.textColorPrimary))
            navigationView.setItemTextColor(ColorStateList(colorStates, colors))

            changeMapButton.backgroundTintList = ColorStateList.valueOf(getColor(resourceIds.primaryColor))
            changeMapButton.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            changeMapButton.visibility = View.GONE
        }

        window.statusBarColor = getColor(resourceIds.primaryColor)
        val contentLayout = findViewById<View>(R.id.content_layout)
        contentLayout.setBackgroundColor(getColor(resourceIds.mapBackgroundColor))

        removeAdsButton.backgroundTintList = ColorStateList.valueOf(getColor(resourceIds.primaryColor))
        removeAdsButton.setOnClickListener { showRemoveAdsDialog() }

        // Applies the stored night mode, and keeps observing it so later changes take effect while
        // the activity runs.
        handleThemeSetting()
        switchToMapFragment(maps.first())
        settingsDialog = SettingsDialog(this, dynamicLabels)

        adInfoLiveData = MediatorLiveData()
        // Every source change rebuilds AdInfo from the current values of all three sources, so the
        // observer ignores its argument. For example, when a purchase completes,
        // removeAdsPurchased becomes true and canPurchaseRemoveAds becomes false: the remove-ads
        // item and button hide and the thanks item shows.
        val mergeObserver = Observer<Any> {
            val adInfo = AdHelper.AdInfo(
                canPurchaseRemoveAds(), userDataViewModel.reward1HourAdFreeActive.value)
            adInfoLiveData.value = adInfo
            updateRemoveAdsButtons(adInfo)
        }
        adHelper = AdHelper(this, adFrameLayout,
            resourceIds.bannerAdUnitString, resourceIds.rewardedAdUnitString, userDataViewModel, adInfoLiveData)
        adInfoLiveData.addSource(userDataViewModel.reward1HourAdFreeActive, mergeObserver)
        adInfoLiveData.addSource(billingViewModel.removeAdsSkuDetails, mergeObserver)
        adInfoLiveData.addSource(billingViewModel.removeAdsPurchased, mergeObserver)

        // Runs after the first fragment has been registered, so a search that launched the
        // activity reaches a map.
        handleIntent(intent)

        reviewHelper = ReviewHelper(this)

        // The setting stores the last dismissed version as a string, and a missing setting counts
        // as 0. For example, with version 3 and a stored "2", the dialog shows. Dismissing it
        // upserts "3", the observer fires again, and 3 > 3 is false, so the dialog does not show
        // again.
        wipMessageVersion?.let { newVersion ->
            val dismissedMessageSettingKey = SettingsStrings.getInstance(this@BaseMainActivity).wipMessageDismissedVersion
            userDataViewModel.getSetting(dismissedMessageSettingKey).observe(this) { setting ->
                val dismissedVersion = if (setting?.value != null) Integer.parseInt(setting.value!!) else 0
                if (newVersion > dismissedVersion && resourceIds.wipMessage != null) {
                    MessageDialogs.showWipDialog(this@BaseMainActivity, resourceIds.wipMessage) {
                        userDataViewModel.upsert(Setting(dismissedMessageSettingKey, newVersion.toString()))
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar, menu)
        // The searchable configuration is looked up for this component, so submitted queries come
        // back as ACTION_SEARCH intents through onNewIntent or onCreate.
        val searchManager = Objects.requireNonNull(getSystemService(Context.SEARCH_SERVICE)) as SearchManager
        val searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView?
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)

        menu?.findItem(R.id.action_search)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                item?.actionView?.requestFocus()
                return true
            }

            // Collapsing the search action clears the stored query, so the active map and any map
            // shown later are no longer filtered.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                search(null)
                return true
            }
        })

        removeAdsMenuItem = menu?.findItem(R.id.action_remove_ads)
        thanksMenuItem = menu?.findItem(R.id.action_thanks)
        // Replays the ad state computed before the menu existed. Without this, the menu items
        // would keep their inflated visibility until the next source change.
        adInfoLiveData.value?.let { adInfo -> updateRemoveAdsButtons(adInfo) }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        when (item.itemId) {
            R.id.action_filter -> {
                mapFragments[activeMap]?.showFilterDialog()
                result = true
            }
            R.id.action_settings -> {
                // The dialog receives the current settings list, and saving writes the edited list
                // back through the view model.
                userDataViewModel.settingsList.observe(this) { settings ->
                    settingsDialog.setSettings(settings)
                }
                settingsDialog.show { settings -> userDataViewModel.setSettings(settings) }
                result = true
            }
            R.id.action_about -> {
                MessageDialogs.showAboutDialog(this, resourceIds.aboutMessageString)
                result = true
            }
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
                result = true
            }
            R.id.action_remove_ads -> {
                showRemoveAdsDialog()
                result = true
            }
            R.id.action_thanks -> {
                MessageDialogs.showThanksDialog(this)
                result = true
            }
            R.id.action_play_store_publisher -> {
                openPlayStorePublisherPage()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Drawer items are matched to maps by title. Choosing the map already shown only updates
        // the checked state and closes the drawer.
        if (item.title != activeMap) {
            val mapInfo = maps.firstOrNull { map -> map.name == item.title }
            if (mapInfo != null) {
                switchToMapFragment(mapInfo)
            }
        }

        // Every item is unchecked before the selected one is checked, so exactly one entry is
        // highlighted.
        for (i in 0 until navigationView.menu.size()) {
            navigationView.menu.getItem(i).isChecked = false
        }
        item.isChecked = true

        drawerLayout.closeDrawers()

        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent != null && Intent.ACTION_SEARCH == intent.action) {
            search(intent.getStringExtra(SearchManager.QUERY))
        }
    }

    /**
     * A stored "1" forces light mode and "2" forces dark mode. Any other value, including a
     * missing setting, follows the system.
     */
    private fun handleThemeSetting() {
        val themeKey = SettingsStrings.getInstance(this@BaseMainActivity).themeKey
        userDataViewModel.getSetting(themeKey).observe(this) { themeSetting ->
            when (themeSetting?.value) {
                "1" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                "2" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * A fragment is created on first use and then reused, and it always replaces the content of
     * R.id.map. The stored query is reapplied so that the new map matches the current search.
     */
    private fun switchToMapFragment(mapInfo: MapInfo) {
        if (mapFragments[mapInfo.name] == null) {
            mapFragments[mapInfo.name] = MapFragment.newInstance(mapInfo)
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.map, mapFragments[mapInfo.name]!!).commit()

        activeMap = mapInfo.name
        mapFragments[mapInfo.name]?.search(query)
    }

    /**
     * Reads the color through the resource id that the attribute resolves to in the current theme.
     */
    @ColorInt
    private fun getAttributeColor(@AttrRes attributeId: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attributeId, typedValue, true)
        return getColor(typedValue.resourceId)
    }

    /**
     * True only when the product details have loaded and no purchase is confirmed. A null purchase
     * state counts as not purchased.
     */
    private fun canPurchaseRemoveAds(): Boolean {
        return billingViewModel.removeAdsSkuDetails.value != null && billingViewModel.removeAdsPurchased.value != true
    }

    /**
     * The floating button needs adFreeRewardActive to be exactly false, so a null value while
     * loading keeps the button hidden. The thanks item reads the purchase state directly rather
     * than from adInfo.
     */
    private fun updateRemoveAdsButtons(adInfo: AdHelper.AdInfo) {
        removeAdsMenuItem?.isVisible = adInfo.canPurchaseRemoveAds == true
        thanksMenuItem?.isVisible = billingViewModel.removeAdsPurchased.value == true
        removeAdsButton.visibility = if (adInfo.adFreeRewardActive == false && adInfo.canPurchaseRemoveAds == true) View.VISIBLE else View.GONE
    }

    private fun search(query: String?) {
        this.query = query
        mapFragments[activeMap]?.search(query)
    }

    /**
     * Starts loading a rewarded ad on every request. Its availability is captured when the dialog
     * is built, and without product details no dialog appears.
     */
    private fun showRemoveAdsDialog() {
        adHelper.loadRewardedAd()
        val removeAdsSkuDetails = billingViewModel.removeAdsSkuDetails.value
        if (removeAdsSkuDetails != null) {
            val dialog = RemoveAdsDialog(this, removeAdsSkuDetails, adHelper.isRewardedAdAvailable,
                object : RemoveAdsDialog.Listener {
                    override fun onBuy() = billingViewModel.purchase(this@BaseMainActivity, removeAdsSkuDetails)
                    override fun onWatch() = adHelper.showRewardedAd()
                })
            dialog.show()
        }
    }

    /**
     * Restricts the view intent to the Play Store package. If that app is missing, no activity
     * matches and the user sees a toast instead.
     */
    private fun openPlayStorePublisherPage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.link_play_store_publisher))
            intent.setPackage("com.android.vending") //Requires Google Play Store installed
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_play_store_not_found, Toast.LENGTH_LONG).show()
        }
    }
}
