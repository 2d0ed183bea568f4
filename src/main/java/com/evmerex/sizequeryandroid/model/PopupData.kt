/*
 * Gson builds this from one JSON object, mapping snake_case keys such as mass_system or shoe_favs
 * onto camelCase properties through @SerializedName. The nested Data, SexLimits and ShoeFavs
 * values are filled the same way.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Gson does not check Kotlin nullability, so a key missing from the JSON can leave a non-null
 * property null.
 */
data class PopupData (
    @SerializedName("branding")
    val branding: String,
    @SerializedName("ck")
    val ck: String,
    @SerializedName("data")
    val `data`: Data,
    @SerializedName("mass_system")
    val massSystem: String,
    @SerializedName("measurements")
    val measurements: List<String>,
    @SerializedName("metric_system")
    val metricSystem: String,
    @SerializedName("only_height")
    val onlyHeight: Boolean,
    @SerializedName("sex")
    val sex: String,
    @SerializedName("sex_limits")
    val sexLimits: SexLimits,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("zone")
    val zone: String,
    @SerializedName("sk")
    val sk: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("logo")
    val logo: String,
    @SerializedName("shoe_system")
    val shoeSystem: String,
    @SerializedName("shoe_favs")
    val shoeFavs: List<ShoeFavs>
)
