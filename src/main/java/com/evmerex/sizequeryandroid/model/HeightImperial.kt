package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * A height in feet plus inches; both parts may carry a fraction.
 */
data class HeightImperial(
    @SerializedName("ft")
    val ft: Float,
    @SerializedName("in")
    val inX: Float
)
