/*
 * Runs a call so that any Throwable is reported to Crashlytics, shown to the user as a long Toast
 * of the given string resource, and turned into a null result.
 */
package com.eltavex.gclib.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun <T> handleNonFatalError(context: Context, @StringRes errorMessage: Int, lambda: () -> T): T? {
    return try {
        lambda()
    }
    catch (t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        null
    }
}

suspend fun <T> handleNonFatalErrorAsync(
    context: Context,
    @StringRes errorMessage: Int,
    lambda: suspend () -> T
): T? {
    return try {
        lambda()
    }
    catch (t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
        // The Toast is shown on the main dispatcher because the lambda may have failed on a
        // background thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        }
        null
    }
}
