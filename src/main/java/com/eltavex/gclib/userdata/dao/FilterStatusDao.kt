/*
 * Room access to the FilterStatuses table: getAll streams every row as LiveData, and upsertAll
 * writes a whole list, replacing rows whose key already exists instead of failing.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.FilterStatus

@Dao
interface FilterStatusDao {
    @Query("SELECT * FROM FilterStatuses")
    fun getAll(): LiveData<List<FilterStatus>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(filterStatuses: List<FilterStatus>)
}
