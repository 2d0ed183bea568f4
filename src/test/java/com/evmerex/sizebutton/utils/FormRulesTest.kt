/*
 * Robolectric tests pin down three form rules. FormValidationHelpers.isArrayInputsValid checks
 * InputShape fields against their min and max, and sets or clears each container's error.
 * ShoeStringHelper replaces the 1/3 and 2/3 fractions with single glyphs.
 * ShoesSizeSelectFragment's private realSize turns a shown shoe size into the size that is sent.
 * Each range test builds fresh inputs through input(), while the shoe size test first attaches the
 * fragment to a running activity and then checks a region in its view between assertions.
 */
package com.evmerex.sizebutton.utils

import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.ui.fragments.ShoesSizeSelectFragment
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.ShoeFavs
import com.google.gson.Gson
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the forms rest on: range checks of the inputs, the shoe size strings and the size sent for a shown one. */
@RunWith(RobolectricTestRunner::class)
class FormRulesTest {

    /**
     * Material text fields are created in this themed wrapper around the Robolectric application.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Each call makes a new TextInputLayout and edit text with the range 20 to 120, and passes
     * visible as inputVisible, which is View.VISIBLE unless a test hides the input.
     */
    private fun input(text: String, visible: Int = View.VISIBLE): InputShape {
        val container = TextInputLayout(context)
        val edit = TextInputEditText(container.context)
        container.addView(edit)
        edit.setText(text)
        return InputShape(container, edit, max = 120F, min = 20F, inputVisible = visible)
    }

    @Test
    fun rangeCheckIsInclusiveAndShowsMinMax() {
        // 19 is one below min, while 20 and 120 sit on the edges: the whole list fails, yet only
        // the low input gets "20 - 120", so both bounds are inclusive and valid inputs keep a null
        // error.
        val low = input("19")
        val edges = listOf(input("20"), input("120"))
        assertFalse(FormValidationHelpers.isArrayInputsValid(edges + low))
        assertEquals("20 - 120", low.container!!.error.toString())
        edges.forEach { assertNull(it.container!!.error) }
        assertTrue(FormValidationHelpers.isArrayInputsValid(edges))
        // 121 is one above max, and the empty text holds no number; each one fails on its own and
        // shows the same min-max message.
        for (wrong in listOf(input("121"), input(""))) {
            assertFalse(FormValidationHelpers.isArrayInputsValid(listOf(wrong)))
            assertEquals("20 - 120", wrong.container!!.error.toString())
        }
    }

    @Test
    fun hiddenInputsAreSkippedOnlyWhenAsked() {
        // The GONE input holds 5, far below 20, so it passes and keeps no error only with
        // checkForVisibleInputs = true; by default it is still checked and fails.
        val hidden = input("5", View.GONE)
        assertTrue(FormValidationHelpers.isArrayInputsValid(listOf(hidden), checkForVisibleInputs = true))
        assertNull(hidden.container!!.error)
        assertFalse(FormValidationHelpers.isArrayInputsValid(listOf(hidden)))
    }

    @Test
    fun shoeSizesGetTheirThirdGlyph() {
        val third = String(Character.toChars(8531))
        val twoThirds = String(Character.toChars(8532))
        // Each row holds one size string; the expected list has the fractions replaced by the
        // glyphs, and the whole size "42" is unchanged.
        val rows = arrayListOf<ArrayList<*>>(arrayListOf("38 1/3"), arrayListOf("40 2/3"), arrayListOf("42"))
        assertEquals(listOf("38 $third", "40 $twoThirds", "42"), ShoeStringHelper.formatUnicodeCharsList(rows))

        // With false, the "EU " prefix stays; with true, "EU 41 1/3" loses it, but the plain "EU
        // 42" comes back as it was.
        assertEquals("EU 44 $twoThirds", ShoeStringHelper.formatShoeResultString("EU 44 2/3", false))
        assertEquals("41 $third", ShoeStringHelper.formatShoeResultString("EU 41 1/3", true))
        assertEquals("EU 42", ShoeStringHelper.formatShoeResultString("EU 42", true))
    }

    @Test
    fun shownShoeSizeMapsToTheLastSizeOfItsRowInTheCheckedRegion() {
        val data = """{"sex":"male","shoe_system":"US","data":{"metric":{"male":{}},"imperial":{"male":{}}}}"""
        val brand = """{"id":2,"sizes":{"EU":[["42",["41.5","42.5"]],["40 2/3",["40.5"]]],"US":[["7 1/2",["40.5"]]]}}"""
        val fragment = ShoesSizeSelectFragment.newInstance("RUN_SHOES", "ana",
            Gson().fromJson(data, PopupData::class.java), Gson().fromJson(brand, ShoeFavs::class.java))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // realSize is private, so it is reached through reflection and invoked on the attached
        // fragment.
        val method = ShoesSizeSelectFragment::class.java.getDeclaredMethod("realSize", String::class.java)
        method.isAccessible = true
        fun real(shown: String) = method.invoke(fragment, shown)
        // Before any region is checked, the US-style size gives 40.5, and "42" comes back
        // unchanged.
        assertEquals("40.5", real("7 \u2153"))
        assertEquals("42", real("42"))
        // After id 0 is checked in the region group, "42" gives 42.5, the last size in its EU row,
        // and the two-thirds size gives 40.5. "41" is in no row and is returned as given.
        fragment.requireView().findViewById<RadioGroup>(R.id.rg_size_region).check(0)
        assertEquals("42.5", real("42"))
        assertEquals("40.5", real("40 \u2154"))
        assertEquals("41", real("41"))
    }
}
