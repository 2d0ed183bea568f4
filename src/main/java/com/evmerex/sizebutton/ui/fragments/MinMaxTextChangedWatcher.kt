/*
 * Validates a whole-number field on every keystroke, showing a rounded "min - max" error while out
 * of range and calling updateSharedProfile once in range.
 */
package com.evmerex.sizebutton.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.roundToInt

class MinMaxTextChangedWatcher(
    private val min: Float,
    private val max: Float,
    private val fragment: MainFormFragment,
    private val container: TextInputLayout
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(editable: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Checks on every keystroke with the same inclusive bounds. Text that is not a whole
        // number is out of range.
        if (s == null || s.toString().toIntOrNull() == null || s.toString().toInt() < min || s.toString()
                .toInt() > max
        ) {
            // While fragment.init is true, bad text shows no error and leaves any earlier one.
            if (!fragment.init) {
                fragment.setInputError(container, "${min.roundToInt()} - ${max.roundToInt()}")
            }
        } else {
            fragment.setInputError(container, "")
            // Runs only for in-range text: with bounds 100 and 250, typing 1, 18, 180 errors
            // twice, then calls this once.
            fragment.updateSharedProfile()
        }
    }
}
