/*
 * Holds metric-system bounds for the same seven measurements under the same JSON keys as
 * LimitsImperial, with Gson filling each property from its key.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike LimitsImperial, height here uses MeasureLimitMetric like every other field.
 */
data class LimitsMetric(
    @SerializedName("age")
    val age: MeasureLimitMetric,
    @SerializedName("chest")
    val chest: MeasureLimitMetric,
    @SerializedName("height")
    val height: MeasureLimitMetric,
    @SerializedName("hips")
    val hips: MeasureLimitMetric,
    @SerializedName("waist")
    val waist: MeasureLimitMetric,
    @SerializedName("weight")
    val weight: MeasureLimitMetric,
    @SerializedName("foot")
    val foot: MeasureLimitMetric,
)
