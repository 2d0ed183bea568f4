package com.evmerex.sizebutton.model

/**
 * What an EvmerexButton is initialized with; the resource ids stay null for the defaults.
 */
class EvmerexButtonConfiguration {
    var productId: String? = null
    var user: String? = null
    var logoResId: Int? = null
    var iconResId: Int? = null
}
