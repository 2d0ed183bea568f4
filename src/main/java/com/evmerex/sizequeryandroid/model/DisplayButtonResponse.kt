package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of display-button: show is "show_product_app" when the button is shown for the product.
 */
data class DisplayButtonResponse(
    @SerializedName("show")
    val show: String?,
    @SerializedName("sk")
    val sk: String?
)
