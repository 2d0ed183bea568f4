package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Imperial subject defaults per sex; a product carries only the sexes it fits.
 */
data class DataImperial(
    @SerializedName("male")
    val male: SubjectDataImperial?,
    @SerializedName("female")
    val female: SubjectDataImperial?,
    @SerializedName("boy")
    val boy: SubjectDataImperial?
)
