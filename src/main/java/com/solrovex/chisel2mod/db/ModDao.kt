/*
 * Room DAO for the Mod table. It lists every row and counts them. It inserts a row, replacing any
 * row with the same uid, and updates a row matched by uid.
 */
package com.solrovex.chisel2mod.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Update

@Dao
interface ModDao{
    @Query("SELECT * FROM `Mod`")
    fun getAll(): List<Mod>

    @Query("SELECT COUNT(uid) FROM `Mod`")
    fun getAllCount(): Int

    @Insert(onConflict = REPLACE)
    fun add(mod: Mod)

    @Update
    fun update(mod: Mod)
}
