/*
 * Builds and immediately shows three kinds of AlertDialog from string resources: an about box, a
 * thanks box and a work-in-progress notice. None keeps state, and only the work-in-progress dialog
 * reports back to its caller.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.eltavex.gclib.R

object MessageDialogs {
    /**
     * messageId goes through context.getString, so it must be a valid string resource id.
     */
    fun showAboutDialog(context: Context, messageId: Int) {
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_about_title))
                .setMessage(context.getString(messageId))
                .setPositiveButton(R.string.dialog_button_close, null)
                .create()
                .show()
    }

    fun showThanksDialog(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_thanks_title))
                .setMessage(context.getString(R.string.dialog_thanks_message))
                .setPositiveButton(R.string.dialog_button_close, null)
                .create()
                .show()
    }

    /**
     * The listener is attached to both the close button and dismissal, and a button press also
     * dismisses the dialog, so one close can invoke it more than once.
     */
    fun showWipDialog(context: Context, messageId: Int, listener: () -> Unit) {
        AlertDialog.Builder(context)
                .setTitle(R.string.dialog_wip_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_close) { _: DialogInterface, _: Int -> listener() }
                .setOnDismissListener { listener() }
                .create()
                .show()
    }
}
