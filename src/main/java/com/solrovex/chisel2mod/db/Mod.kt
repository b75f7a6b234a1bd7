package com.solrovex.chisel2mod.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

// Define the mod data class
@Entity
data class Mod(
    @PrimaryKey(autoGenerate = true) val uid: Int,
    var isFavorite: Boolean
) : Serializable {
}
