/*
 * Room database at schema version 1 storing Mod rows, reached through ModDao.
 */
package com.solrovex.chisel2mod.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Mod::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun modDao(): ModDao
}
