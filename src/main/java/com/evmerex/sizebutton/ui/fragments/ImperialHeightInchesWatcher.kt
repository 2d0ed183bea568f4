/*
 * Snapshots the fragment's heightInches into two caller-shared holders each time the inches field
 * is about to change.
 */
package com.evmerex.sizebutton.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ImperialHeightInchesWatcher(
    private val intPartIn: Ref.IntRef,
    private val fragment: MainFormFragment,
    private val decPartIn: Ref.FloatRef
) : TextWatcher {
    // Splits the current inches value into integer and fractional parts before the edit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // toInt truncates toward zero, so a stored 7.5 gives intPartIn 7 and decPartIn 0.5, both
        // from before the edit.
        intPartIn.element = fragment.heightInches.toInt()
        decPartIn.element = fragment.heightInches - intPartIn.element
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
