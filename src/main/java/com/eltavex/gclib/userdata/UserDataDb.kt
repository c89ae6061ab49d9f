/*
 * Defines the Room database for user data: POI statuses, filter statuses, settings and rewards,
 * with Converters registered for column type conversion. Room generates the implementations of the
 * abstract DAO getters. Callers share one instance from getInstance, which is built lazily under a
 * lock from the application context. On opening, the registered migrations upgrade databases from
 * versions 1 through 5 to version 6.
 */
package com.eltavex.gclib.userdata

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.eltavex.gclib.userdata.dao.FilterStatusDao
import com.eltavex.gclib.userdata.dao.PoiStatusDao
import com.eltavex.gclib.userdata.dao.RewardDao
import com.eltavex.gclib.userdata.dao.SettingsDao
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.Setting
import com.eltavex.gclib.userdata.migrations.MIGRATION_1_2
import com.eltavex.gclib.userdata.migrations.MIGRATION_2_3
import com.eltavex.gclib.userdata.migrations.MIGRATION_3_4
import com.eltavex.gclib.userdata.migrations.MIGRATION_4_5
import com.eltavex.gclib.userdata.migrations.MIGRATION_5_6

@Database(
    entities = [
        PoiStatus::class,
        FilterStatus::class,
        Setting::class,
        Reward::class
    ],
    version = 6
)
@TypeConverters(Converters::class)
abstract class UserDataDb : RoomDatabase() {
    abstract fun poiStatusDao(): PoiStatusDao
    abstract fun filterStatusDao(): FilterStatusDao
    abstract fun settingsDao(): SettingsDao
    abstract fun rewardDao(): RewardDao

    companion object {

        private const val DATABASE_NAME = "user_data_db"

        @Volatile
        private var instance: UserDataDb? = null

        fun getInstance(context: Context): UserDataDb {
            return instance ?: synchronized(this) {
                // Using the application context keeps the shared instance from holding on to an
                // Activity.
                instance ?: buildDatabase(
                    context.applicationContext
                ).also { instance = it }
            }
        }

        /**
         * Resets the [instance] property to null.
         */
        fun clearInstance() {
            // After this, the next getInstance call builds a new database object.
            synchronized(this) {
                instance = null
            }
        }

        private fun buildDatabase(appContext: Context): UserDataDb {
            // Room chains the migrations one step at a time, so a version 2 file goes through 2 to
            // 3, 3 to 4, 4 to 5 and 5 to 6.
            return Room.databaseBuilder(appContext, UserDataDb::class.java, DATABASE_NAME)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .build()
        }
    }
}
