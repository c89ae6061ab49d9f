package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.Reward

@Dao
interface RewardDao {
    /**
     * The newest reward with this id, or null when there is none.
     */
    @Query("SELECT * FROM Rewards WHERE id = :id ORDER BY timestamp DESC LIMIT 1")
    fun getNewest(id: String): LiveData<Reward?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(reward: Reward)
}
