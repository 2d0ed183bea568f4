/*
 * Holds the imperial-system bounds for seven body measurements, which Gson reads from JSON under
 * the key named in each @SerializedName.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Height alone uses HeightLimitImperial; the other six fields share MeasureLimitMetric.
 */
data class LimitsImperial(
    @SerializedName("age")
    val age: MeasureLimitMetric,
    @SerializedName("chest")
    val chest: MeasureLimitMetric,
    @SerializedName("height")
    val height: HeightLimitImperial,
    @SerializedName("hips")
    val hips: MeasureLimitMetric,
    @SerializedName("waist")
    val waist: MeasureLimitMetric,
    @SerializedName("weight")
    val weight: MeasureLimitMetric,
    @SerializedName("foot")
    val foot: MeasureLimitMetric,
)
