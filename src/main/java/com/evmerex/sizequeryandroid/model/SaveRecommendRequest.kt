/*
 * Holds a request body as mutable nullable fields that a caller sets one by one before Gson
 * serializes it. Each SerializedName fixes the JSON key, so renaming a Kotlin property leaves the
 * sent key unchanged, while changing an annotation changes what the server receives.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Body of save-recommend. Only the fields a form sets are sent: Gson leaves out nulls.
 */
class SaveRecommendRequest {
    @SerializedName("sk")
    var sk: String? = null
    @SerializedName("ck")
    var ck: String? = null
    @SerializedName("sex")
    var sex: String? = null
    @SerializedName("user")
    var user: String? = null
    @SerializedName("w")
    var w: String? = null
    @SerializedName("fit")
    var fit: Int? = null
    @SerializedName("age")
    var age: Int? = null
    /**
     * Height, weight, chest, waist and hips are strings while foot is a Float, so callers turn
     * those measures into text before setting them.
     */
    @SerializedName("height")
    var height: String? = null
    @SerializedName("weight")
    var weight: String? = null
    @SerializedName("chest")
    var chest: String? = null
    @SerializedName("waist")
    var waist: String? = null
    @SerializedName("hips")
    var hips: String? = null
    /**
     * The three *_type fields are integers, as in SubjectData, where a type of 0 means none is
     * stored.
     */
    @SerializedName("chest_type")
    var chestType: Int? = null
    @SerializedName("waist_type")
    var waistType: Int? = null
    @SerializedName("hips_type")
    var hipsType: Int? = null
    /**
     * Foot length is a number, unlike the body measures above; foot_type and foot_width travel as
     * separate integer keys.
     */
    @SerializedName("foot")
    var foot: Float? = null
    @SerializedName("foot_type")
    var footType: Int? = null
    @SerializedName("foot_width")
    var footWidth: Int? = null
    @SerializedName("shoe_brand")
    var shoeBrand: Int? = null
    @SerializedName("shoe_size")
    var shoeSize: String? = null
    /**
     * metric_system and mass_system are two separate string fields, so each can be set on its own.
     */
    @SerializedName("metric_system")
    var metricSystem: String? = null
    @SerializedName("mass_system")
    var massSystem: String? = null
}
