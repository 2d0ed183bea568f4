package com.evmerex.sizebutton.utils

import android.view.View
import kotlin.math.roundToInt

object FormValidationHelpers {

    fun isArrayInputsValid(
            inputsList: List<InputShape>,
            checkForVisibleInputs: Boolean = false
    ): Boolean {
        // Stays true only while no checked input shows an error
        var errorExists = true
        val list =
                if (checkForVisibleInputs) {
                    inputsList.filter { it.isInputFormHolderVisible && (it.inputVisible == View.VISIBLE) }
                } else {
                    inputsList.filter { it.isInputFormHolderVisible }
                }
        list.forEach {
            // Empty or non-numeric text counts as out of range. Bounds are inclusive: with min 20
            // and max 120, 20 passes and 19 shows "20 - 120".
            val value = it.input!!.text.toString().toIntOrNull()
            if (value == null || value < it.min) {
                it.container!!.error = it.min.roundToInt().toString() + " - " + it.max.roundToInt().toString()
            } else if (value > it.max) {
                it.container!!.error = it.min.roundToInt().toString() + " - " + it.max.roundToInt().toString()
            }

            // An error left on the container from an earlier run also fails the result, since
            // nothing here clears it.
            if (!it.container!!.error.isNullOrBlank()) {
                errorExists = false
            }
        }
        return errorExists
    }
}
