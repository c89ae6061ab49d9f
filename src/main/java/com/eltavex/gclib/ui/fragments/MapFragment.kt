/*
 * Displays one named map as a tiled, zoomable MapView with a marker for each point of interest
 * that has an icon, plus optional text labels, and keeps the visible markers in step with user
 * data. The map name, maximum scale and tile size come from arguments set by newInstance and read
 * in onCreate, which also takes both view models from the host activity. onCreateView builds the
 * map, markers and labels, then observes poi status, filters and two settings. Each change, and
 * each new search query, runs updateMarkers, which removes or re-adds markers and sets their
 * transparency. Tapping a marker opens its details, whose status edits are written back through
 * the user data view model.
 */
package com.eltavex.gclib.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.peterlaurence.mapview.MapView
import com.peterlaurence.mapview.MapViewConfiguration
import com.peterlaurence.mapview.api.addMarker
import com.peterlaurence.mapview.api.removeMarker
import com.peterlaurence.mapview.api.setMarkerTapListener
import com.peterlaurence.mapview.core.TileStreamProvider
import com.peterlaurence.mapview.markers.MarkerTapListener
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.AssetViewModel
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.assets.data.Poi
import com.eltavex.gclib.ui.activities.BaseMainActivity
import com.eltavex.gclib.ui.dialogs.PoiFilterDialog
import com.eltavex.gclib.ui.views.LabelView
import com.eltavex.gclib.ui.views.PoiDetailsView
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.UserDataViewModel
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Setting
import java.io.InputStream
import java.util.Locale

/**
 * Keys shared by newInstance, which writes the arguments, and onCreate, which reads them back.
 */
private const val ARG_MAX_SCALE = "maxscale"
private const val ARG_NAME = "name"
private const val ARG_TILE_SIZE = "tilesize"

class MapFragment : Fragment() {
    private lateinit var mapView: MapView
    private lateinit var assetViewModel: AssetViewModel
    private lateinit var userDataViewModel: UserDataViewModel
    private lateinit var settingsStrings: SettingsStrings
    private lateinit var detailsView: PoiDetailsView
    /**
     * Filled once per createMapView and keeps every marker even while it is off the map, so
     * filtering only detaches and reattaches the same views.
     */
    private lateinit var markers: HashMap<String, PoiMarkerView> // poi id to marker map
    private var filterStatus: List<FilterStatus>? = null
    private var poiStatusList: List<PoiStatus>? = null
    private var displayCompletedPoiSetting: Setting? = null
    private var labels: List<LabelView>? = null
    private lateinit var filterDialog: PoiFilterDialog
    private lateinit var name: String
    private var maxScale: Float = 1f
    private var tileSize = 0
    private var query: String? = null
    /**
     * Set at the end of onCreate, and updateMarkers does nothing until then.
     */
    private var initialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if there are no arguments, or here if the name key is missing; getFloat
        // and getInt below return zero for an absent key.
        name = arguments?.getString(ARG_NAME)!!
        maxScale = arguments?.getFloat(ARG_MAX_SCALE)!!
        tileSize = arguments?.getInt(ARG_TILE_SIZE)!!
        // The cast throws ClassCastException unless the host activity is a BaseMainActivity.
        val activity = requireActivity() as BaseMainActivity
        assetViewModel = activity.assetViewModel
        userDataViewModel = activity.userDataViewModel
        settingsStrings = SettingsStrings.getInstance(requireContext())
        filterDialog = PoiFilterDialog(requireContext(), assetViewModel.getMap(name).poiTypes, assetViewModel.getIcons(name))
        initialized = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_map, container, false)
        // The map must exist before the observers below are registered, because their callbacks
        // use mapView, markers and labels.
        mapView = createMapView()
        root.findViewById<ViewGroup>(R.id.map).addView(mapView)
        detailsView = root.findViewById(R.id.details)
        detailsView.setPoiStatusChangeListener { poiStatus: PoiStatus -> userDataViewModel.upsert(poiStatus) }
        // Each change to these lists re-evaluates which markers are visible. The observers end with
        // this view, so a recreated view does not leave the old ones updating stale markers.
        userDataViewModel.poiStatusList.observe(viewLifecycleOwner) { list: List<PoiStatus>? ->
            poiStatusList = list
            updateMarkers()
        }
        userDataViewModel.getSetting(settingsStrings.displayCompletedPoiKey)
            .observe(viewLifecycleOwner) { setting: Setting? ->
                displayCompletedPoiSetting = setting
                updateMarkers()
            }
        userDataViewModel.getSetting(settingsStrings.showLabelsKey)
            .observe(viewLifecycleOwner) { setting: Setting? ->
                showLabels(
                    setting?.value == null || setting.value == settingsStrings.showLabelsTrue
                )
            }
        userDataViewModel.filterStatusList.observe(viewLifecycleOwner) { list: List<FilterStatus>? ->
            filterStatus = list
            updateMarkers()
        }
        return root
    }

    fun showFilterDialog() {
        // filterStatus may still be null if the LiveData has not emitted yet. The chosen filters
        // are saved, and the filterStatus observer then reruns updateMarkers.
        filterDialog.show(filterStatus) { filters -> userDataViewModel.setFilters(filters) }
    }

    fun search(query: String?) {
        // Lowercasing uses the same English locale as matchQuery. Only a real change triggers a
        // marker pass, so "Cave" followed by "cave" updates once.
        val lowerCaseQuery = query?.lowercase(Locale.ENGLISH)
        if (lowerCaseQuery != this.query) {
            this.query = lowerCaseQuery
            updateMarkers()
        }
    }

    private fun createMapView(): MapView {
        val tileStreamProvider = object : TileStreamProvider {
            // zoomLvl is unused because the configuration has a single level. Any exception while
            // reading a tile becomes a null stream instead of propagating.
            override fun getTileStream(row: Int, col: Int, zoomLvl: Int): InputStream? {
                return try {
                    assetViewModel.getTile(name, row, col)
                } catch (e: Exception) {
                    null
                }
            }
        }
        val width = assetViewModel.getMap(name).width
        val height = assetViewModel.getMap(name).height
        val config = MapViewConfiguration(1, width, height, tileSize, tileStreamProvider)
            .setStartScale(0f)
            .setMaxScale(maxScale)
        val mapView = MapView(requireContext())
        mapView.configure(config)
        // The bounds equal the map's pixel size, so poi and label x/y values are used directly as
        // map pixel positions.
        mapView.defineBounds(0.0, 0.0, width.toDouble(), height.toDouble())
        createLabels(mapView)
        createMarkers(mapView)
        mapView.setMarkerTapListener(object : MarkerTapListener {
            override fun onMarkerTap(view: View, x: Int, y: Int) {
                // viewLifecycleOwner throws IllegalStateException when the fragment has no view,
                // and such a tap is ignored.
                try {
                    if (view is PoiMarkerView) {
                        detailsView.show(view.poi, userDataViewModel.getPoiStatus(view.poi.id), viewLifecycleOwner)
                    }
                } catch (_: IllegalStateException) {
                }
            }
        })
        return mapView
    }

    private fun createMarkers(mapView: MapView) {
        // A poi whose typeId has no icon gets no marker, so it never appears and no filter or
        // search affects it.
        markers = HashMap(assetViewModel.getMap(name).pois.size)
        for (poi in assetViewModel.getMap(name).pois) {
            val icon = assetViewModel.getIcons(name)[poi.typeId]
            if (icon == null) {
                continue
            }
            val markerView = PoiMarkerView(requireContext(), poi, icon)
            markers[poi.id] = markerView
            mapView.addMarker(markerView, poi.x, poi.y)
        }
    }

    private fun updateMarkers() {
        if (!initialized) {
            return
        }
        // A missing setting counts as the transparent mode. Hidden mode removes completed markers,
        // and transparent mode dims them.
        val displayCompletedPoiSetting =
            displayCompletedPoiSetting?.value ?: settingsStrings.displayCompletedPoiItemTransparent
        val hideCompleted =
            displayCompletedPoiSetting == settingsStrings.displayCompletedPoiItemHidden
        val transparentCompleted =
            displayCompletedPoiSetting == settingsStrings.displayCompletedPoiItemTransparent
        // Splits on single spaces, so "old mine" gives ["old", "mine"]. An empty query or a double
        // space yields an empty part, which every name contains.
        val queryParts: List<String>? = query?.split(" ")
        for ((key, markerView) in markers) {
            val typeStatus = filterStatus?.firstOrNull { s -> s.id == markerView.poi.typeId }
            // A type with no entry in the filter list stays visible, and only an entry whose
            // status is false hides it.
            val isTypeFiltered = typeStatus != null && !typeStatus.status
            val completed =
                hideCompleted && poiStatusList?.firstOrNull { s -> s.id == key }?.completed == true
            if (isTypeFiltered || completed || queryParts != null && !matchQuery(
                    markerView.poi, queryParts
                )
            ) {
                // The parent checks keep a marker from being removed while detached or added
                // twice.
                if (markerView.parent != null) {
                    mapView.removeMarker(markerView)
                }
                continue
            }
            if (markerView.parent == null) {
                mapView.addMarker(markerView, markerView.poi.x, markerView.poi.y)
            }
        }
        // Sets alpha only for markers that have a status entry and are on the map. For example, a
        // completed poi in transparent mode gets 0.5, and any other visible one with a status
        // entry gets 1.
        poiStatusList?.forEach { status ->
            val markerView = markers[status.id]
            if (markerView?.parent != null) {
                markerView.alpha =
                    if (status.completed && transparentCompleted) 0.5f else 1f
            }
        }
    }

    // every query part must appear in the poi's name or description
    private fun matchQuery(poi: Poi, queryParts: List<String>): Boolean {
        // Both texts use the same locale as search, so parts ["old", "mine"] match the name "OLD
        // Mine".
        val name = poi.name.lowercase(Locale.ENGLISH)
        val description = poi.description.lowercase(Locale.ENGLISH)
        return queryParts.all { name.contains(it) || description.contains(it) }
    }

    private fun createLabels(mapView: MapView) {
        // If the map has no labels, labels stays null and showLabels does nothing.
        labels = assetViewModel.getMap(name).labels?.map { label ->
            LabelView(requireContext(), label).also {
                it.text = label.name
                mapView.addMarker(it, label.x, label.y)
            }
        }
    }

    /**
     * The parent checks make repeated calls with the same flag harmless, and the observer fires on
     * every settings emission.
     */
    private fun showLabels(show: Boolean) {
        if (show) {
            labels?.forEach {
                if (it.parent == null) {
                    mapView.addMarker(it, it.data.x, it.data.y)
                }
            }
        } else {
            labels?.forEach {
                if (it.parent != null) {
                    mapView.removeMarker(it)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(mapInfo: MapInfo): MapFragment {
            // This is the only place here that sets the arguments onCreate needs, and they come
            // straight from the MapInfo.
            val mapFragment = MapFragment()
            val args = Bundle()
            args.putString(ARG_NAME, mapInfo.name)
            args.putFloat(ARG_MAX_SCALE, mapInfo.maxScale)
            args.putInt(ARG_TILE_SIZE, mapInfo.tileSize)
            mapFragment.arguments = args
            return mapFragment
        }
    }
}
