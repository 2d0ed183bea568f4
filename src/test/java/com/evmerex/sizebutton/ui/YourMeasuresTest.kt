/*
 * Checks YourMeasuresFormFragment, which is opened from the main form's "your measures" link. The
 * fields shown depend on the product, and a missing waist gets the 65 - 130 range error and blocks
 * continue. The last step then shows no body-shape selectors, and the request carries w "adv" with
 * the measures as decimal strings. A human selector reloads the defaults, and the cm/in toggle
 * converts values and checks the imperial height range.
 */
package com.evmerex.sizebutton.ui

import android.view.View
import android.widget.RadioGroup
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.awaitShown
import com.evmerex.sizebutton.lastSent
import com.evmerex.sizebutton.startForm
import com.evmerex.sizebutton.text
import com.evmerex.sizebutton.type
import com.evmerex.sizebutton.ui.fragments.LastStepFormFragment
import com.evmerex.sizebutton.ui.fragments.MainFormFragment
import com.evmerex.sizebutton.ui.fragments.ResultsFragment
import com.evmerex.sizebutton.ui.fragments.YourMeasuresFormFragment
import com.evmerex.sizebutton.view
import com.evmerex.sizebutton.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Size advice from the detailed measures. */
@RunWith(RobolectricTestRunner::class)
class YourMeasuresTest : StubServerTest() {

    private fun openMeasures(product: String): Pair<FormActivity, YourMeasuresFormFragment> {
        val form = startForm(product).get()
        form.awaitShown<MainFormFragment>().view<View>(R.id.tv_your_measures).performClick()
        // The fragment type comes from the declared return type.
        return form to form.awaitShown()
    }

    @Test
    fun measuresLastStepWithoutSelectorsThenResults() {
        val (form, measures) = openMeasures("SHIRT_M")
        assertEquals(View.GONE, measures.view<View>(R.id.ll_hips_input_metric).visibility)
        assertEquals("99", measures.text(R.id.ti_et_chest_measures_metric))
        measures.type(R.id.ti_et_chest_measures_metric, "100")
        // An emptied waist is rejected with its range on the waist layout, and the same fragment
        // stays shown.
        measures.type(R.id.ti_et_waist_measures_metric, "")
        measures.view<View>(R.id.btn_measures_continue).performClick()
        assertEquals("65 - 130", measures.view<TextInputLayout>(R.id.til_waist_measures_metric).error.toString())
        assertSame(measures, form.awaitShown<YourMeasuresFormFragment>())

        measures.type(R.id.ti_et_waist_measures_metric, "88")
        measures.view<View>(R.id.btn_measures_continue).performClick()
        val last = form.awaitShown<LastStepFormFragment>()
        // After the measures path, the male chest and waist shape selectors are hidden on the last
        // step.
        listOf(R.id.ll_chest_male_selector, R.id.ll_waist_male_selector).forEach {
            assertEquals(View.GONE, last.view<View>(it).visibility)
        }
        last.view<View>(R.id.btn_recommend_me).performClick()
        val results = form.awaitShown<ResultsFragment>()
        waitUntil("the size") { results.view<View>(R.id.tvRecommendSizeInfo).visibility == View.VISIBLE }
        assertEquals("EU 48", results.text(R.id.tvRecommendSizeInfo))
        val sent = lastSent("save-recommend")
        // w is "adv" on this path, and the typed 100 and 88 are sent as "100.0" and "88.0".
        assertEquals(listOf("adv", "100.0", "88.0"), listOf("w", "chest", "waist").map { sent.get(it).asString })
    }

    @Test
    fun sexSelectorReloadsTheDefaults() {
        val (_, measures) = openMeasures("JACKET_H")
        assertEquals("178", measures.text(R.id.ti_et_height_measures_metric))
        // The child profile replaces the chest default as well as the height.
        measures.view<RadioGroup>(R.id.rgHuman).check(R.id.child)
        assertEquals(listOf("140", "70"), listOf(R.id.ti_et_height_measures_metric, R.id.ti_et_chest_measures_metric).map { measures.text(it) })
    }

    @Test
    fun toggleConvertsMeasuresAndChecksTheImperialHeightRange() {
        val (form, measures) = openMeasures("DRESS_F")
        measures.type(R.id.ti_et_chest_measures_metric, "95")
        measures.view<View>(R.id.toggle_cm_in).performClick()
        // 165 cm is 64.96 in, shown as 5 ft 4 in, and 95 cm is 37.4 in, shown as 37, so the
        // fractions are dropped. Switching back restores the typed 165 and 95.
        assertEquals(listOf("5", "4", "37"), listOf(R.id.ti_et_measures_feet, R.id.ti_et_measures_inches,
            R.id.ti_et_chest_measures_imperial).map { measures.text(it) })
        measures.view<View>(R.id.toggle_cm_in).performClick()
        assertEquals(listOf("165", "95"), listOf(R.id.ti_et_height_measures_metric, R.id.ti_et_chest_measures_metric).map { measures.text(it) })

        measures.view<View>(R.id.toggle_cm_in).performClick()
        measures.type(R.id.ti_et_measures_inches, "12")
        // 5 ft 12 in would be 6 ft, which is inside the range, yet 12 in is refused and the range
        // is shown on the feet layout, so an inches value of 12 fails on its own.
        assertEquals("4 ft. 7 in. - 6 ft. 7 in.", measures.view<TextInputLayout>(R.id.til_measures_feet).error.toString())

        measures.type(R.id.ti_et_measures_inches, "9")
        measures.type(R.id.ti_et_chest_measures_imperial, "40")
        measures.view<View>(R.id.btn_measures_continue).performClick()
        form.awaitShown<LastStepFormFragment>().view<View>(R.id.btn_recommend_me).performClick()
        waitUntil("the measures sent") { stub.received.any { it.path.endsWith("save-recommend") } }
        val sent = lastSent("save-recommend")
        // Imperial values are sent as typed: height as ft 5 and in 9, and chest as "40.0", not
        // converted to cm.
        assertEquals(listOf(5.0, 9.0), listOf("ft", "in").map { sent.getAsJsonObject("height").get(it).asDouble })
        assertEquals("40.0", sent.get("chest").asString)
    }
}
