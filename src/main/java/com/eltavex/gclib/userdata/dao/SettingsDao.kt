/*
 * Reads Settings rows as observable LiveData and writes them through an insert that replaces rows
 * on id conflict.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.Setting

@Dao
interface SettingsDao {
    @Query("SELECT * FROM Settings ORDER BY id DESC")
    fun getAll(): LiveData<List<Setting>>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM Settings WHERE id = :id")
    fun getById(id: String): LiveData<Setting>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(setting: Setting)
}
