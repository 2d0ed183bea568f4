package com.evmerex.sizequeryandroid

/**
 * Thrown by SizeQuery when a request fails or its answer can't be read.
 */
class SizeQueryException(message: String) : Exception(message)
