/*
 * Builds a JSON request body, keyed by Gson SerializedName annotations, and throws from the
 * constructor when the order id, product ids or sizes are empty. Constructor arguments are plain
 * parameters that init copies into the annotated properties. sk, ref, user and language therefore
 * stay null until a caller assigns them.
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

/**
 * types: <br>
 * Order_id: String <br>
 * Product_ids: List<String> <br>
 * Variation_ids: List<String> <br>
 * Sizes: List<String> <br>
 * Sizes_system: List<String> <br>
 * Prices_vat: List<String> <br>
 * Prices_no_vat: List<String> <br>
 * Total_vat: String <br>
 * Total_no_vat: String <br>
 * Shipping_cost: String <br>
 * Currency: String
 *
 *
 * */
class ConfirmRequest(order_id: String,
                     product_ids: List<String>,
                     variation_ids: List<String>? = null,
                     sizes: List<String>,
                     sizes_system: List<String>? = null,
                     currency: String? = null,
                     prices_vat: List<String>? = null,
                     prices_no_vat: List<String>? = null,
                     total_vat: String? = null,
                     total_no_vat: String? = null,
                     shipping_cost: String? = null) {

    @SerializedName("sk")
    var sk: String? = null

    @SerializedName("ref")
    var ref: String? = null

    @SerializedName("user")
    var user: String? = null

    /**
     * This empty default and the other defaults only last until init runs, because property
     * initializers execute first, in declaration order.
     */
    @SerializedName("order_id")
    var order_id: String = ""

    @SerializedName("product_ids")
    var product_ids: List<String> = mutableListOf()

    @SerializedName("variation_ids")
    var variation_ids: List<String>? = null

    @SerializedName("sizes")
    var sizes: List<String> = mutableListOf()

    @SerializedName("sizes_system")
    var sizes_system: List<String>? = null

    @SerializedName("currency")
    var currency: String? = null

    @SerializedName("prices_vat")
    var prices_vat: List<String>? = null

    @SerializedName("prices_no_vat")
    var prices_no_vat: List<String>? = null

    @SerializedName("total_vat")
    var total_vat: String? = null

    @SerializedName("total_no_vat")
    var total_no_vat: String? = null

    @SerializedName("shipping_cost")
    var shipping_cost: String? = null

    @SerializedName("language")
    var language: String? = null

    /**
     * The checks run in the order order_id, product_ids, sizes, so only the first missing value is
     * reported. For example, an empty order_id with empty sizes throws MissingOrderId. A blank but
     * non-empty order_id such as " " passes.
     */
    init {
        if (order_id.isEmpty()) throw MissingOrderId("")
        else this.order_id = order_id

        if (product_ids.isEmpty()) throw  MissingProductIds("")
        else this.product_ids = product_ids

        // Optional values are copied as given, null included, and their lengths are not checked
        // against product_ids.
        this.variation_ids = variation_ids

        if(sizes.isEmpty()) throw MissingSizes("")
        else this.sizes = sizes

        this.sizes_system = sizes_system

        this.currency = currency

        this.prices_vat = prices_vat
        this.prices_no_vat = prices_no_vat
        this.total_vat = total_vat
        this.total_no_vat = total_no_vat

        this.shipping_cost = shipping_cost
    }
}
