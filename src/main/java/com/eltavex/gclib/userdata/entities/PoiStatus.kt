/*
 * Room entity holding a completed flag keyed by the id and type pair, so one id can have several
 * rows.
 */
package com.eltavex.gclib.userdata.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "PoiStatus", primaryKeys = ["id", "type"])
data class PoiStatus (
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "type")
    val type: String,

    @ColumnInfo(name = "completed")
    val completed: Boolean
)
