/*
 * Snapshots the fragment's heightFeet into two caller-shared holders each time the feet field is
 * about to change.
 */
package com.evmerex.sizebutton.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ImperialHeightFeetWatcher(
    private val intPartFt: Ref.IntRef,
    private val fragment: MainFormFragment,
    private val decPartFt: Ref.FloatRef
) : TextWatcher {
    // Splits the current feet value into integer and fractional parts before the edit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        // Reads the stored field, not s, so the parts describe the value before the edit: 5.75
        // gives 5 and 0.75.
        intPartFt.element = fragment.heightFeet.toInt()
        decPartFt.element = fragment.heightFeet - intPartFt.element

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
