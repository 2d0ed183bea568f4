package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Default metric measures of one subject (cm, kg). A type of 0 means none is stored.
 */
data class SubjectData(
    @SerializedName("height")
    val height: Float,
    @SerializedName("weight")
    val weight: Float,
    @SerializedName("age")
    val age: Int,
    @SerializedName("fit")
    val fit: Int,
    @SerializedName("chest")
    val chest: Float,
    @SerializedName("waist")
    val waist: Float,
    @SerializedName("hips")
    val hips: Float,
    @SerializedName("chest_type")
    val chestType: Int,
    @SerializedName("waist_type")
    val waistType: Int,
    @SerializedName("hips_type")
    val hipsType: Int,
    @SerializedName("foot")
    val foot: Float,
    @SerializedName("foot_type")
    val footType: Int,
    @SerializedName("foot_width")
    val footWidth: Int
)
