/*
 * Room entity storing one boolean status per string id in the FilterStatuses table, keyed by id.
 */
package com.eltavex.gclib.userdata.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "FilterStatuses")
data class FilterStatus (
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "status")
    val status: Boolean
)
