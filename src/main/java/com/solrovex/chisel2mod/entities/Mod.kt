/*
 * Open, serializable mod record with its images, an asset file name, and default and ru titles and
 * descriptions.
 */
package com.solrovex.chisel2mod.entities

import java.io.Serializable

open class Mod(
    val images: List<Images>,
    val file: String,
    val title_def: String,
    val title_ru: String,
    val desc_def: String,
    val desc_ru: String
) : Serializable
