package com.eltavex.gclib.userdata.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Schema history: v1 holds PoiStatus only, already keyed by (id, type); 1->2 adds FilterStatus;
// 2->3 adds Settings; 3->4 adds Rewards with one row per id; 4->5 renames FilterStatus to
// FilterStatuses; 5->6 rebuilds Rewards keyed by timestamp, so an id can recur, keeping its rows.

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `FilterStatus` (`id` TEXT NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`))")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `Rewards` (`id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `FilterStatus` RENAME TO `FilterStatuses`")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `Rewards_new` (`id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))")
        db.execSQL("INSERT INTO `Rewards_new` (`id`, `timestamp`) SELECT `id`, `timestamp` FROM `Rewards`")
        db.execSQL("DROP TABLE `Rewards`")
        db.execSQL("ALTER TABLE `Rewards_new` RENAME TO `Rewards`")
    }
}
