/*
 * Pairs a product id with a saved recommendation response; both start as null.
 */
package com.evmerex.sizebutton.events

import com.evmerex.sizequeryandroid.model.SaveRecommendResponse

class RecommendSizeEvent {
    var productId: String? = null
    var response: SaveRecommendResponse? = null
}
