package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * A shoe brand. sizes maps each size region to its rows: [shown size, [sizes it stands for]].
 */
data class ShoeFavs(
    @SerializedName("id")
    val id: Int,
    @SerializedName("text")
    val text: String,
    @SerializedName("thumb")
    val thumb: String,
    @SerializedName("sizes")
    val sizes: Any?
)
