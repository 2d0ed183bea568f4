package com.evmerex.sizequeryandroid.model

/**
 * The size rows of one region of a brand.
 */
data class ShoeSizes(
    val region: String,
    val values: ArrayList<ArrayList<*>>
)
