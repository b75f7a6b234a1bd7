package com.solrovex.chisel2mod.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

// Define the modddata class
@Entity
data class Mod(
    @PrimaryKey val uid: Int,
    var isFavorite: Boolean
) : Serializable {
}
