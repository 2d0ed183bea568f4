package com.evmerex.sizebutton.listeners

import com.evmerex.sizequeryandroid.model.SaveRecommendResponse

/**
 * Told when the size flow of the button's product ends with a recommended size.
 */
interface EvmerexButtonListenerAdapter {
    fun onRecommendedSize(productId: String?, data: SaveRecommendResponse?)
}
