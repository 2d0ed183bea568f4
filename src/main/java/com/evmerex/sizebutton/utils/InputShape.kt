/*
 * Groups one text field with its layout, inclusive numeric bounds (20 to 120 by default) and
 * visibility flags, which FormValidationHelpers reads to pick which inputs to check and flag.
 */
package com.evmerex.sizebutton.utils

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class InputShape(
        var container: TextInputLayout? = null,
        var input: TextInputEditText? = null,
        var max: Float = 120.0F,
        var min: Float = 20.0F,
        var type: String = "metric",
        var isInputFormHolderVisible: Boolean = true,
        var inputVisible: Int = View.VISIBLE,
        var skipListener: Boolean = false,
        var isImperialHeight: Boolean = false
)
