/*
 * Checks the ErrorFragment outcomes. A height too large or too small for the product shows the
 * OVERFLOW or UNDERFLOW string, and an answer that is neither shows the default error. A request
 * the server refuses shows "Request failed", and an unknown product shows the default error.
 */
package com.evmerex.sizebutton.ui

import android.view.View
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.awaitShown
import com.evmerex.sizebutton.startForm
import com.evmerex.sizebutton.text
import com.evmerex.sizebutton.type
import com.evmerex.sizebutton.ui.fragments.ErrorFragment
import com.evmerex.sizebutton.ui.fragments.LastStepFormFragment
import com.evmerex.sizebutton.ui.fragments.MainFormFragment
import com.evmerex.sizebutton.ui.fragments.ResultsFragment
import com.evmerex.sizebutton.view
import com.evmerex.sizequeryandroid.model.PopupData
import com.google.gson.Gson
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Results that are not a match, and failures. */
@RunWith(RobolectricTestRunner::class)
class NotAMatchTest : StubServerTest() {

    /** Goes from the main form of [product] with [height] cm through the last step to the error screen. */
    private fun errorFor(product: String, height: String): Pair<FormActivity, ErrorFragment> {
        val form = startForm(product).get()
        val main = form.awaitShown<MainFormFragment>()
        main.type(R.id.ti_et_height_metric, height)
        main.view<View>(R.id.btn_main_continue).performClick()
        form.awaitShown<LastStepFormFragment>().view<View>(R.id.btn_recommend_me).performClick()
        // The type of the second value, ErrorFragment, comes from the declared return type.
        return form to form.awaitShown()
    }

    @Test
    fun overflowShowsItsStringAndStartGoesBackToTheForm() {
        val (form, error) = errorFor("SHIRT_M", "206")
        assertEquals(form.getString(R.string.OVERFLOW), error.text(R.id.tv_message))
        // Start on the error screen returns to the main form.
        error.view<View>(R.id.btnRecommendStart).performClick()
        form.awaitShown<MainFormFragment>()
    }

    @Test
    fun underflowUnknownAnswerAndRefusedRequest() {
        val (form, underflow) = errorFor("SHIRT_M", "151")
        assertEquals(form.getString(R.string.UNDERFLOW), underflow.text(R.id.tv_message))
        // An answer that matches neither range case falls back to screens_error_default.
        val (_, unknown) = errorFor("SOCKS_NA", "180")
        assertEquals(form.getString(R.string.screens_error_default), unknown.text(R.id.tv_message))

        val refusing = startForm("SHIRT_M").get()
        val popup = Gson().fromJson(refusing.awaitShown<MainFormFragment>().requireArguments().getString("ARG_DATA"), PopupData::class.java)
        // ck names another product, and the message shown is the literal "Request failed", not a
        // string resource.
        val refused = SaveRecommendRequest().apply { ck = "not-this-product"; w = "basic"; height = "180"; weight = "80" }
        refusing.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ResultsFragment.newInstance("SHIRT_M", refused, popup)).commit()
        assertEquals("Request failed", refusing.awaitShown<ErrorFragment>().text(R.id.tv_message))
    }

    @Test
    fun unknownProductShowsTheErrorScreen() {
        val error = startForm("NO_SUCH_PRODUCT").get().awaitShown<ErrorFragment>()
        assertEquals(error.getString(R.string.screens_error_default), error.text(R.id.tv_message))
    }
}
