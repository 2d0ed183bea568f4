package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of save-recommend: status "fail" for a refused request, otherwise a result of MATCH,
 * OVERFLOW or UNDERFLOW; extra maps each other size system to its size.
 */
data class SaveRecommendResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("evmerex_size_result")
    val evmerexSizeResult: String?,
    @SerializedName("evmerex_size")
    var evmerexSize: String?,
    @SerializedName("evmerex_size_country")
    val evmerexSizeCountry: String,
    @SerializedName("evmerex_size_country_system")
    val evmerexSizeCountrySystem: String,
    @SerializedName("evmerex_quicksize_text")
    val evmerexQuicksizeText: String?,
    @SerializedName("extra")
    val extra: Map<String, String>?
)
