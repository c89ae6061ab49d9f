/*
 * A text view that carries the Label passed in when it is created.
 */
package com.eltavex.gclib.ui.views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.eltavex.gclib.assets.data.Label

class LabelView(
    context: Context,
    val data: Label,
) : AppCompatTextView(context)
