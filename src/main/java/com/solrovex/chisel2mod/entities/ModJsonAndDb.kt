package com.solrovex.chisel2mod.entities

import java.io.Serializable

// Combines a mod from JSON with its database record
data class ModJsonAndDb(
    var dbMod: com.solrovex.chisel2mod.db.Mod,
    var jsonMod: Mod
) : Mod(jsonMod.images, jsonMod.file, jsonMod.title_def, jsonMod.title_ru, jsonMod.desc_def, jsonMod.desc_ru),
    Serializable {
}
