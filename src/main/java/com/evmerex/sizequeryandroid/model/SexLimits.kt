package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * The measure limits of the product's subject in both unit systems.
 */
data class SexLimits(
    @SerializedName("imperial")
    val imperial: LimitsImperial,
    @SerializedName("metric")
    val metric: LimitsMetric
)
