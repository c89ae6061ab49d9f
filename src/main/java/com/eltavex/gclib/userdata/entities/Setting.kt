/*
 * Room entity for the Settings table, storing each setting as one string value under a unique
 * string id.
 */
package com.eltavex.gclib.userdata.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Settings")
data class Setting (
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "value")
    val value: String
)
