/*
 * Caches one Room database behind this object's lock, building it from the supplied factory
 * whenever none is open and closing it on demand, with each step logged to Crashlytics.
 */
package com.eltavex.gclib.utils

import androidx.room.RoomDatabase
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DatabaseManager<T: RoomDatabase>(
    val getInstance: () -> T,
    val clearInstance: () -> Unit
) {
    private var db: T? = null

    fun getDatabase(): T {
        FirebaseCrashlytics.getInstance().log("getDatabase")
        synchronized(this) {
            FirebaseCrashlytics.getInstance().log("getDatabase - synchronized")
            // A null or closed instance both cause a fresh getInstance call, and the nested lock
            // in openDatabase is reentrant, so it cannot deadlock.
            if (db?.isOpen != true)
                openDatabase()
            return db!!
        }
    }

    private fun openDatabase() {
        FirebaseCrashlytics.getInstance().log("openDatabase")
        synchronized(this) {
            FirebaseCrashlytics.getInstance().log("openDatabase - synchronized")
            db = getInstance()
        }
    }

    fun closeDatabase() {
        FirebaseCrashlytics.getInstance().log("closeDatabase")
        synchronized(this) {
            FirebaseCrashlytics.getInstance().log("closeDatabase - synchronized")
            if (db?.isOpen == true)
                db?.close()

            // Dropping the reference makes the next getDatabase build a new instance.
            db = null
            clearInstance()
        }
    }
}
