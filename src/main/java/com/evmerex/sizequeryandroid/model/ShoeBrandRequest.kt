package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Body of shoe-brand: the search text and the subject's sex.
 */
class ShoeBrandRequest {
    @SerializedName("q")
    var q: String? = null
    @SerializedName("sex")
    var sex: String? = null
}
