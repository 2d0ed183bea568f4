/*
 * Mutable per-button prop store, written by the manager's setters and read after each update.
 */
package com.evmerex

data class EvmerexButtonData(
    var productId: String? = null,
    var user: String? = null,
    var logoResName: String? = null,
    var title: String? = null,
    var titleColor: Int? = null,
    var iconResName: String? = null,
    var fontSize: Float? = null
)
