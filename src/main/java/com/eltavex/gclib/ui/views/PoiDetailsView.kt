/*
 * Shows one Poi's name, HTML description and completion checkbox in a panel that hides itself when
 * tapped. Each show call fills the fields and moves the single status observer from the previous
 * Poi's LiveData to the new one. That observer keeps the checkbox in step with the stored status.
 * User taps are turned into a new PoiStatus and handed to the listener set through
 * setPoiStatusChangeListener, so the view itself never writes the status.
 */
package com.eltavex.gclib.ui.views

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.Poi
import com.eltavex.gclib.userdata.entities.PoiStatus

class PoiDetailsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val name: TextView
    private val description: TextView
    private val completed: CheckBox

    /**
     * The status being observed, kept so that the next show call can detach the observer from it.
     */
    private var currentPoiStatus: LiveData<PoiStatus>? = null

    private val poiStatusChangeObserver: Observer<PoiStatus>

    private var poiStatusChangeListener: ((PoiStatus) -> Unit)? = null

    init {
        inflate(context, R.layout.view_poi_details, this)
        setOnClickListener {
            if (visibility == VISIBLE) {
                hide()
            }
        }

        name = findViewById(R.id.name)
        description = findViewById(R.id.description)
        completed = findViewById(R.id.completed)

        // One observer instance is reused for every Poi so that removeObserver in show can find
        // it; a null status leaves the box unchecked.
        poiStatusChangeObserver = Observer {
            completed.isChecked = it?.completed ?: false
        }
    }

    fun setPoiStatusChangeListener(listener: ((PoiStatus) -> Unit)?) {
        poiStatusChangeListener = listener
    }

    fun show(poi: Poi, poiStatus: LiveData<PoiStatus>, lifecycleOwner: LifecycleOwner) {
        // Without this, a previously shown Poi's status could keep overwriting the checkbox of the
        // one now shown.
        currentPoiStatus?.removeObserver(poiStatusChangeObserver)

        visibility = VISIBLE
        name.text = poi.name
        description.text = parseHtml(poi.description)
        // A description that is empty, or holds only stripped tags, collapses the field instead of
        // leaving a blank gap.
        description.visibility = if (description.text.isNotEmpty()) {
            VISIBLE
        } else {
            GONE
        }

        currentPoiStatus = poiStatus
        poiStatus.observe(lifecycleOwner, poiStatusChangeObserver)

        // Only the user's taps are reported; the observer loads the status asynchronously, and its
        // changes to the checkbox are not changes of the status.
        completed.setOnClickListener {
            // With no listener set, a tap only toggles the box; the status sent carries the
            // checkbox state after the toggle.
            poiStatusChangeListener?.invoke(
                PoiStatus(
                    poi.id,
                    poi.typeId,
                    completed.isChecked
                )
            )
        }
    }

    private fun hide() {
        visibility = GONE
    }

    private fun parseHtml(html: String): Spanned {
        // For example, "Hi<img src=x/>" is reduced to "Hi" before parsing.
        val removed = removedTagsRegex.replace(html, "")
        // FROM_HTML_MODE_COMPACT exists only from API 24; older versions use the single-argument
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(removed, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(removed)
        }
    }

    companion object {
        // Image, link and table tags are stripped before the HTML is parsed.
        private val removedTagsRegex = "(<img.*?/?>|<a.*?>.*?</a>|<table.*?>.*?</table>)".toRegex(RegexOption.IGNORE_CASE)
    }
}
