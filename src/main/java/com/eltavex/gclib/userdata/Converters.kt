package com.eltavex.gclib.userdata

import androidx.room.TypeConverter
import java.util.Date

/**
 * Stores a Date as its milliseconds since the epoch.
 */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long): Date = Date(value)

    @TypeConverter
    fun toTimestamp(date: Date): Long = date.time
}
