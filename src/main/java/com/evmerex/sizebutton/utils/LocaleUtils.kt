package com.evmerex.sizebutton.utils

import java.util.Locale

object LocaleUtils {
    /** The device's language code, e.g. "en", sent with each query. */
    fun getCurrentLanguage(): String = Locale.getDefault().language
}
