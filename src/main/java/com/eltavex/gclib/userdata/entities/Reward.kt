/*
 * Room entity logging reward ids by time.
 */
package com.eltavex.gclib.userdata.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "Rewards")
data class Reward(
    @ColumnInfo(name = "id")
    val id: String,

    @PrimaryKey
    @ColumnInfo(name = "timestamp")
    val timestamp: Date
)
