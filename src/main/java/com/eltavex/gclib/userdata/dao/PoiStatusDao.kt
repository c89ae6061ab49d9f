/*
 * Room access to the PoiStatus table: LiveData reads of all rows or of the row with one id, and an
 * upsert that replaces an existing row with the same key instead of failing.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.PoiStatus

@Dao
interface PoiStatusDao {
    @Query("SELECT * FROM PoiStatus")
    fun getAll(): LiveData<List<PoiStatus>>

    @Query("SELECT * FROM PoiStatus WHERE id = :id")
    fun getById(id: String): LiveData<PoiStatus>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(poiStatus: PoiStatus)
}
