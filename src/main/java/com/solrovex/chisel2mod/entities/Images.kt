/*
 * Serializable holder of one image string, so lists of images can be stored in a Bundle along with
 * a Mod.
 */
package com.solrovex.chisel2mod.entities

import java.io.Serializable

data class Images(
    val image: String,
) : Serializable {
}
