package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of shoe-brand: the matching brands.
 */
data class ShowBrandResponse(
    @SerializedName("shoe_favs")
    val shoeFavs: List<ShoeFavs>
)
