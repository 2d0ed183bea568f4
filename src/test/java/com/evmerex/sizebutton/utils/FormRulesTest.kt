package com.evmerex.sizebutton.utils

import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import com.evmerex.sizebutton.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the forms rest on: range checks of the inputs and the shoe size strings. */
@RunWith(RobolectricTestRunner::class)
class FormRulesTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    private fun input(text: String, visible: Int = View.VISIBLE): InputShape {
        val container = TextInputLayout(context)
        val edit = TextInputEditText(container.context)
        container.addView(edit)
        edit.setText(text)
        return InputShape(container, edit, max = 120F, min = 20F, inputVisible = visible)
    }

    @Test
    fun rangeCheckIsInclusiveAndShowsMinMax() {
        val low = input("19")
        val edges = listOf(input("20"), input("120"))
        assertFalse(FormValidationHelpers.isArrayInputsValid(edges + low))
        assertEquals("20 - 120", low.container!!.error.toString())
        edges.forEach { assertNull(it.container!!.error) }
        assertTrue(FormValidationHelpers.isArrayInputsValid(edges))
        for (wrong in listOf(input("121"), input(""))) {
            assertFalse(FormValidationHelpers.isArrayInputsValid(listOf(wrong)))
            assertEquals("20 - 120", wrong.container!!.error.toString())
        }
    }

    @Test
    fun hiddenInputsAreSkippedOnlyWhenAsked() {
        val hidden = input("5", View.GONE)
        assertTrue(FormValidationHelpers.isArrayInputsValid(listOf(hidden), checkForVisibleInputs = true))
        assertNull(hidden.container!!.error)
        assertFalse(FormValidationHelpers.isArrayInputsValid(listOf(hidden)))
    }

    @Test
    fun shoeSizesGetTheirThirdGlyph() {
        val third = String(Character.toChars(8531))
        val twoThirds = String(Character.toChars(8532))
        val rows = arrayListOf<ArrayList<*>>(arrayListOf("38 1/3"), arrayListOf("40 2/3"), arrayListOf("42"))
        assertEquals(listOf("38 $third", "40 $twoThirds", "42"), ShoeStringHelper.formatUnicodeCharsList(rows))

        assertEquals("EU 44 $twoThirds", ShoeStringHelper.formatShoeResultString("EU 44 2/3", false))
        assertEquals("41 $third", ShoeStringHelper.formatShoeResultString("EU 41 1/3", true))
        assertEquals("EU 42", ShoeStringHelper.formatShoeResultString("EU 42", true))
    }
}
