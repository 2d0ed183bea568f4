package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Metric subject defaults per sex; a product carries only the sexes it fits.
 */
data class DataMetric(
    @SerializedName("male")
    val male: SubjectData?,
    @SerializedName("female")
    val female: SubjectData?,
    @SerializedName("boy")
    val boy: SubjectData?
)
