/*
 * Maps a JSON error response to one nullable message list per key, using ConfirmRequest's field
 * names plus non_field_errors and ecommerce.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so a key missing from the response leaves its property null
 * rather than an empty list, and each list needs a null check. Only ecommerce is a read-only List;
 * the rest are MutableList.
 */
class ConfirmResponseErrors(@SerializedName("non_field_errors") var non_field_errors: MutableList<String>? = null,
                            @SerializedName("ecommerce") var ecommerce: List<String>? = null,
                            @SerializedName("order_id") var order_id: MutableList<String>? = null,
                            @SerializedName("product_ids") var product_ids: MutableList<String>? = null,
                            @SerializedName("variation_ids") var variation_ids: MutableList<String>? = null,
                            @SerializedName("sizes") var sizes: MutableList<String>? = null,
                            @SerializedName("sizes_system") var sizes_system: MutableList<String>? = null,
                            @SerializedName("prices_no_vat") var prices_no_vat: MutableList<String>? = null,
                            @SerializedName("prices_vat") var prices_vat: MutableList<String>? = null,
                            @SerializedName("total_no_vat") var total_no_vat: MutableList<String>? = null,
                            @SerializedName("total_vat") var total_vat: MutableList<String>? = null,
                            @SerializedName("shipping_cost") var shipping_cost: MutableList<String>? = null,
                            @SerializedName("currency") var currency: MutableList<String>? = null) {}
