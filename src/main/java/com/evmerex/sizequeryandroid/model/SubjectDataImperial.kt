package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Default imperial measures of one subject (ft and in, in, lb).
 */
data class SubjectDataImperial(
    @SerializedName("height")
    val height: HeightImperial,
    @SerializedName("weight")
    val weight: Float,
    @SerializedName("age")
    val age: Int,
    @SerializedName("chest")
    val chest: Float,
    @SerializedName("waist")
    val waist: Float,
    @SerializedName("hips")
    val hips: Float,
    @SerializedName("foot")
    val foot: Float,
    @SerializedName("foot_type")
    val footType: Int,
    @SerializedName("foot_width")
    val footWidth: Int
)
