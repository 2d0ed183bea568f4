/*
 * Defines an exception that carries a message and is open to subclassing.
 */
package com.evmerex.sizequeryandroid.model

open class MissingOrderId(message: String) : Exception(message)
