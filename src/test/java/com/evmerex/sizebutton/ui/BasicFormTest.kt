/*
 * Drives the clothing flow end to end in Robolectric, against the stub sizing server of
 * StubServerTest. An initialized EvmerexButton starts FormActivity with the product and user as
 * extras, and the form moves from MainFormFragment to LastStepFormFragment to ResultsFragment.
 * Finishing puts the size on the button and in SizeCache. The other tests check that answers
 * arriving while the form is stopped, or after its results screen is popped, throw nothing, and
 * that an empty age is flagged instead of sent. Screens, requests and answers change
 * asynchronously, so the tests wait with awaitShown and waitUntil rather than asserting at once.
 */
package com.evmerex.sizebutton.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evmerex.sizebutton.EvmerexButton
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.awaitShown
import com.evmerex.sizebutton.lastSent
import com.evmerex.sizebutton.cache.SizeCache
import com.evmerex.sizebutton.model.EvmerexButtonConfiguration
import com.evmerex.sizebutton.ui.fragments.LastStepFormFragment
import com.evmerex.sizebutton.ui.fragments.MainFormFragment
import com.evmerex.sizebutton.ui.fragments.ResultsFragment
import com.evmerex.sizebutton.ui.views.checkables.RadioImageSelectorButton
import com.evmerex.sizebutton.shown
import com.evmerex.sizebutton.startForm
import com.evmerex.sizebutton.text
import com.evmerex.sizebutton.uncaught
import com.evmerex.sizebutton.view
import com.evmerex.sizebutton.waitUntil
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From a shown size button through the basic form, the last step and the results. */
@RunWith(RobolectricTestRunner::class)
class BasicFormTest : StubServerTest() {

    @Test
    fun buttonFormLastStepResultsAndFinish() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val button = EvmerexButton(host)
        host.setContentView(button)
        button.initialize(EvmerexButtonConfiguration().apply { productId = "DRESS_F"; user = "ana" })
        // The button only becomes visible some time after initialize, so the test waits for it.
        waitUntil("the button to show") { button.visibility == View.VISIBLE }

        button.performClick()
        // Robolectric records the intent the click fired without launching it, so the next lines
        // build FormActivity from that intent by hand.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("DRESS_F", intent.getStringExtra("PRODUCT_DATA_KEY"))
        assertEquals("ana", intent.getStringExtra("USER_RES_ID_KEY"))
        val formController = Robolectric.buildActivity(FormActivity::class.java, intent).setup()
        val form = formController.get()
        val main = form.awaitShown<MainFormFragment>()
        val root = main.requireView()
        fun field(id: Int) = root.findViewById<TextView>(id)
        // The fields start prefilled, and these two values are the defaults for this product.
        assertEquals("165", field(R.id.ti_et_height_metric).text.toString())
        assertEquals("60", field(R.id.ti_et_weight_metric).text.toString())

        field(R.id.ti_et_height_metric).text = "170"
        field(R.id.ti_et_weight_metric).text = ""
        // With weight empty, continue sets a "min - max" range error on the weight layout, and the
        // same MainFormFragment instance stays shown.
        root.findViewById<Button>(R.id.btn_main_continue).performClick()
        assertTrue(root.findViewById<TextInputLayout>(R.id.til_weight_metric).error.toString().matches(Regex("\\d+ - \\d+")))
        assertTrue(form.awaitShown<MainFormFragment>() === main)

        field(R.id.ti_et_weight_metric).text = "63"
        root.findViewById<Button>(R.id.btn_main_continue).performClick()
        val last = form.awaitShown<LastStepFormFragment>()
        val age = last.requireView().findViewById<TextView>(R.id.ti_et_age)
        assertEquals("35", age.text.toString())
        // 99999999999 is above the Int maximum of 2147483647, so this also checks that an
        // overflowing age gives the range error.
        age.text = "99999999999"
        assertEquals("16 - 90", last.requireView().findViewById<TextInputLayout>(R.id.til_age).error.toString())
        age.text = "35"
        // For this product only the three female shape selectors are shown, and the male chest
        // selector is gone.
        val shown = listOf(R.id.ll_chest_female_selector, R.id.ll_waist_female_selector, R.id.ll_hips_female_selector,
            R.id.ll_chest_male_selector).map { last.requireView().findViewById<View>(it).visibility }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), shown)
        val chest = last.requireView().findViewById<ViewGroup>(R.id.rg_female_chest)
        val shapes = (0 until chest.childCount).map { chest.getChildAt(it) as RadioImageSelectorButton }
        // The middle chest shape starts checked, and clicking the third moves the check there, so
        // the shapes act as a single choice.
        assertEquals(listOf(false, true, false), shapes.map { it.isChecked })
        shapes[2].performClick()
        assertEquals(listOf(false, false, true), shapes.map { it.isChecked })
        // Keeps the preselected waist and hips values so they can be compared with what is sent.
        val shownTypes = listOf(R.id.rg_female_waist, R.id.rg_female_hips).map { id ->
            last.requireView().findViewById<ViewGroup>(id).let { g ->
                (0 until g.childCount).map { g.getChildAt(it) as RadioImageSelectorButton }.single { it.isChecked }.value }
        }
        last.requireView().findViewById<Button>(R.id.btn_recommend_me).performClick()

        val results = form.awaitShown<ResultsFragment>().requireView()
        val size = results.findViewById<TextView>(R.id.tvRecommendSizeInfo)
        waitUntil("the size") { size.visibility == View.VISIBLE }
        val sent = lastSent("save-recommend")
        // Heights and weights typed as whole numbers are sent as decimal strings, so "170" becomes
        // "170.0".
        assertEquals("170.0", sent.get("height").asString)
        assertEquals("63.0", sent.get("weight").asString)
        // The third chest shape clicked above is sent as chest_type 3, while waist_type and
        // hips_type carry the untouched preselections.
        assertEquals(listOf(3) + shownTypes, listOf("chest_type", "waist_type", "hips_type").map { sent.get(it).asInt })
        assertEquals("EU 38", size.text.toString())
        val systems = results.findViewById<RadioGroup>(R.id.radioGroup)
        val us = (0 until systems.childCount).map { systems.getChildAt(it) as RadioButton }.single { it.text == "US" }
        us.performClick()
        assertEquals("US 6", size.text.toString())
        val systemCount = systems.childCount
        // Cycles the form through stop and restart. Afterwards the size reappears in its first
        // system, "EU 38", and the size-system group holds no extra buttons.
        formController.pause().stop().restart().start().resume()
        waitUntil("the size asked again") { size.text.toString() == "EU 38" }
        assertEquals(systemCount, systems.childCount)

        // Finishing closes the form and hands the size back: the button text becomes "M" and
        // SizeCache stores it under the product id.
        results.findViewById<Button>(R.id.btnRecommendFinish).performClick()
        assertTrue(form.isFinishing)
        waitUntil("the size on the button") { button.text == "M" }
        assertEquals("M", SizeCache.getInstance(host).cacheRecommend["DRESS_F"])
    }

    @Test
    fun answersThatLandWhileTheFormIsAwayCrashNothing() {
        // uncaught gathers what is thrown while the block runs, so the test ends with an empty
        // list when nothing crashes.
        val crashes = uncaught {
            // The form is paused and stopped right after start, and its main fragment is awaited
            // while it is stopped.
            val stopped = startForm("DRESS_F").pause().stop()
            stopped.get().awaitShown<MainFormFragment>()
            val form = stopped.restart().start().resume().get()
            form.shown()!!.view<View>(R.id.btn_main_continue).performClick()
            val last = form.awaitShown<LastStepFormFragment>()
            last.view<View>(R.id.btn_recommend_me).performClick()
            // Runs the pending transaction and the queued main-looper tasks so the results screen
            // is in place. It then pops back to the last step, so the recommendation's answer
            // lands after its screen is gone.
            form.supportFragmentManager.executePendingTransactions()
            shadowOf(Looper.getMainLooper()).idle()
            form.supportFragmentManager.popBackStackImmediate()
            // Waits until the stub has the request before asking again, so the first request has
            // really been sent.
            waitUntil("the request") { stub.received.any { it.path.endsWith("save-recommend") } }
            last.view<View>(R.id.btn_recommend_me).performClick()
            val results = form.awaitShown<ResultsFragment>()
            waitUntil("the size") { results.view<View>(R.id.tvRecommendSizeInfo).visibility == View.VISIBLE }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun anAgeLeftEmptyIsFlaggedNotSent() {
        val form = startForm("SHIRT_M").get()
        // The PopupData the form received is read back from the JSON in the main fragment's
        // ARG_DATA argument.
        val popup = Gson().fromJson(form.awaitShown<MainFormFragment>().requireArguments().getString("ARG_DATA"), PopupData::class.java)
        // Replaces the shown screen with a last step built for sex "female" and an empty
        // SaveRecommendRequest, so the age field starts empty.
        form.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, LastStepFormFragment
            .newInstance("SHIRT_M", popup.copy(sex = "female"), SaveRecommendRequest(), true, null)).commitNow()
        val last = form.shown()!!
        assertEquals("", last.text(R.id.ti_et_age))
        last.view<View>(R.id.btn_recommend_me).performClick()
        assertEquals("16 - 90", last.view<TextInputLayout>(R.id.til_age).error.toString())
        // The empty age is not sent, and the same last-step fragment stays shown.
        assertTrue(form.awaitShown<LastStepFormFragment>() === last)
    }
}
