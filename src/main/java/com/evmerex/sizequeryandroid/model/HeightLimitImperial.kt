package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Imperial height bounds, each as feet plus inches.
 */
data class HeightLimitImperial(
    @SerializedName("max")
    val max: HeightImperial,
    @SerializedName("min")
    val min: HeightImperial
)
