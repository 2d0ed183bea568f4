package com.evmerex.sizebutton.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.roundToInt

class MinMaxAfterTextWatcher(
    private val min: Float,
    private val max: Float,
    private val fragment: MainFormFragment,
    private val container: TextInputLayout
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        val entryValue = editable.toString()
        // Both bounds are inclusive. Text that is not a whole number is out of range. With min
        // 30.4 and max 250.6 the hint reads "30 - 251".
        if (entryValue.toIntOrNull() == null || entryValue.toInt() < min || entryValue.toInt() > max) {
            // While fragment.init is set, no error is shown, but a valid value still clears it.
            if (!fragment.init) {
                fragment.setInputError(container, "${min.roundToInt()} - ${max.roundToInt()}")
            }
        } else {
            fragment.setInputError(container, "")
        }
    }
}
