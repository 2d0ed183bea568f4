/*
 * Checks the rules of MainFormFragment with the stub server answering. The cm/in toggle converts
 * the typed values and back again. An imperial height outside its range blocks continue, and a
 * valid one is sent as feet and inches. A sex or human selector reloads the profile defaults, the
 * fit and loose buttons move a bar that stops at 0, and a product that needs only a height skips
 * the last step.
 */
package com.evmerex.sizebutton.ui

import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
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
import com.evmerex.sizebutton.view
import com.evmerex.sizebutton.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the basic form: unit toggle, imperial height range, sex selector, fit bar, height-only products. */
@RunWith(RobolectricTestRunner::class)
class MainFormRulesTest : StubServerTest() {

    @Test
    fun toggleConvertsAndImperialHeightIsSentAsTyped() {
        val form = startForm("DRESS_F").get()
        val main = form.awaitShown<MainFormFragment>()
        main.type(R.id.ti_et_height_metric, "170")
        main.type(R.id.ti_et_weight_metric, "63")
        main.view<View>(R.id.toggle_cm_in).performClick()
        // 170 cm is 66.9 in, shown as 5 ft 6 in, and 63 kg is about 138.9 lb, shown as 138, so the
        // fraction is dropped rather than rounded.
        assertEquals(listOf("5", "6", "138"), listOf(R.id.ti_et_feet_main, R.id.ti_et_inches_main, R.id.ti_et_weight_imperial).map { main.text(it) })
        main.view<View>(R.id.toggle_cm_in).performClick()
        // Converting 5 ft 6 in and 138 lb back would give about 167.6 and 62.6, so getting "170"
        // and "63" shows that the typed metric values are kept, not recomputed.
        assertEquals(listOf("170", "63"), listOf(R.id.ti_et_height_metric, R.id.ti_et_weight_metric).map { main.text(it) })

        main.view<View>(R.id.toggle_cm_in).performClick()
        // 7 ft with the 6 in left over from the conversion is past the 6 ft 7 in maximum, so the
        // feet layout shows the range.
        main.type(R.id.ti_et_feet_main, "7")
        val range = "4 ft. 7 in. - 6 ft. 7 in."
        assertEquals(range, main.view<TextInputLayout>(R.id.til_feet_main).error.toString())
        main.view<View>(R.id.btn_main_continue).performClick()
        // assertSame shows that continue left the same fragment in place.
        assertSame(main, form.awaitShown<MainFormFragment>())

        main.type(R.id.ti_et_feet_main, "5")
        main.type(R.id.ti_et_inches_main, "9")
        main.view<View>(R.id.btn_main_continue).performClick()
        form.awaitShown<LastStepFormFragment>().view<View>(R.id.btn_recommend_me).performClick()
        val results = form.awaitShown<ResultsFragment>()
        waitUntil("the size") { results.view<View>(R.id.tvRecommendSizeInfo).visibility == View.VISIBLE }
        // Imperial height is sent as an object whose ft and in fields hold the typed 5 and 9.
        val height = lastSent("save-recommend").getAsJsonObject("height")
        assertEquals(5.0, height.get("ft").asDouble, 0.001)
        assertEquals(9.0, height.get("in").asDouble, 0.01)
    }

    @Test
    fun sexSelectorReloadsDefaultsAndFitButtonsMoveTheBar() {
        val main = startForm("HOODIE_U").get().awaitShown<MainFormFragment>()
        // HOODIE_U shows the sex selector and JACKET_H the rgHuman selector, and checking female
        // or child swaps in that profile's height and weight.
        assertEquals(View.VISIBLE, main.view<View>(R.id.iSex).visibility)
        assertEquals("178", main.text(R.id.ti_et_height_metric))
        main.view<RadioGroup>(R.id.rgSex).check(R.id.female)
        assertEquals(listOf("165", "60"), listOf(R.id.ti_et_height_metric, R.id.ti_et_weight_metric).map { main.text(it) })

        val human = startForm("JACKET_H").get().awaitShown<MainFormFragment>()
        assertEquals("178", human.text(R.id.ti_et_height_metric))
        human.view<RadioGroup>(R.id.rgHuman).check(R.id.child)
        assertEquals(listOf("140", "33"), listOf(R.id.ti_et_height_metric, R.id.ti_et_weight_metric).map { human.text(it) })

        val bar = main.view<SeekBar>(R.id.sb_fit_loose_control)
        // The bar starts at 2 and loose moves it to 3. Four fit clicks would reach -1, but the bar
        // stops at 0 and the fit button is disabled there.
        assertEquals(2, bar.progress)
        main.view<View>(R.id.btn_loose_controller).performClick()
        assertEquals(3, bar.progress)
        repeat(4) { main.view<View>(R.id.btn_fit_controller).performClick() }
        assertEquals(0, bar.progress)
        assertEquals(false, main.view<View>(R.id.btn_fit_controller).isEnabled)
    }

    @Test
    fun heightOnlyProductGoesStraightToResults() {
        val form = startForm("LEGGINGS_O").get()
        val main = form.awaitShown<MainFormFragment>()
        // For this product the weight input and the "your measures" link are hidden, and continue
        // opens the results directly.
        assertEquals(View.GONE, main.view<View>(R.id.ll_input_weight_metric).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.tv_your_measures).visibility)
        main.view<View>(R.id.btn_main_continue).performClick()
        val results = form.awaitShown<ResultsFragment>()
        waitUntil("the size") { results.view<View>(R.id.tvRecommendSizeInfo).visibility == View.VISIBLE }
        assertEquals("EU 38", results.text(R.id.tvRecommendSizeInfo))
    }
}
