/*
 * Shows a size recommendation for one product. `newInstance` packs the product and two objects
 * into the arguments as JSON, and `onCreate` reads them back and sets up the `Job` and the
 * `SizeQuery` client. On every `onStart`, `fetchRecommend` sends the request on a main-thread
 * coroutine. It then either fills in the views from `initViews` or swaps this screen for an
 * `ErrorFragment`. Finish posts the response on EventBus and closes the activity, while Start pops
 * the whole back stack.
 */
package com.evmerex.sizebutton.ui.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.events.RecommendSizeEvent
import com.evmerex.sizebutton.utils.ShoeStringHelper
import com.evmerex.sizequeryandroid.SizeQuery
import com.evmerex.sizequeryandroid.SizeQueryException
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SaveRecommendResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class ResultsFragment : Fragment(), CoroutineScope {

    /**
     * Id of the button for the response's own size system. The other buttons use their position in
     * `extra` as id, counting from 0, so the two stay apart while no position reaches 999.
     */
    private val DEFAULT_VALUE = 999

    private var product : String? = null
    private var request : SaveRecommendRequest? = null
    private var popUpData : PopupData? = null
    private var saveRecommendResponse : SaveRecommendResponse? = null
    private lateinit var pbRecommended: ProgressBar
    private lateinit var tvRecommendSizeInfo: TextView
    private lateinit var btnRecommendStart: Button
    private lateinit var btnRecommendFinish: Button
    private lateinit var radioGroup: RadioGroup
    private lateinit var job: Job

    private lateinit var requester: SizeQuery

    private lateinit var rootView: View

    /**
     * Every `launch` here runs on the main thread as a child of `job`, so `cancelChildren` in
     * `onStop` can stop a pending request and still leave `job` usable for the next `onStart`.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            product = it.getString("ARG_PRODUCT")
            // Gson returns null for a null JSON string, so a missing argument leaves `request`
            // null and `fetchRecommend` goes to the error screen.
            request = Gson().fromJson(it.getString("ARG_DATA"), SaveRecommendRequest::class.java)
            popUpData = Gson().fromJson(it.getString("ARG_POPUP_DATA"), PopupData::class.java)

            it.getString("ARG_DATA")?.let { data -> Log.d("REQUEST", data) }
        }
        // Made once per fragment instead of per view, and never cancelled itself, so coroutines
        // launched after a stop and restart still run.
        job = Job()
        requester = SizeQuery(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_results, container, false)
        initViews(rootView)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from the background sends the request again and
        // redraws the result.
        fetchRecommend()
    }

    override fun onStop() {
        // A request still running is dropped with the screen; onStart sends it again.
        job.cancelChildren()
        super.onStop()
    }

    private fun fetchRecommend() {
        // Without these there is nothing to send, so the error screen opens without a network
        // call.
        if (product == null || request == null) {
            navigateToError()
            return
        }

        launch {
            try {
                // Kept in a field because the Finish button later puts this same object into the
                // posted event.
                saveRecommendResponse = requester.saveRecommend(product!!, request!!)
                // A "fail" status shows "Request failed". A null response or an unknown
                // `evmerexSizeResult` falls to the generic error.
                if ("fail" != saveRecommendResponse?.status) {
                    when (saveRecommendResponse?.evmerexSizeResult) {
                        "OVERFLOW" -> navigateToError(getString(R.string.OVERFLOW))
                        "UNDERFLOW" -> navigateToError(getString(R.string.UNDERFLOW))
                        "MATCH" -> {
                            // Not null here: a null response gives a null result, which cannot
                            // match "MATCH".
                            showRecommended(saveRecommendResponse!!)
                        }
                        else -> {
                            navigateToError()
                        }
                    }
                } else {
                    navigateToError("Request failed")
                }
            } catch (error: SizeQueryException) {
                error.printStackTrace()
                navigateToError()
            }
        }
    }

    private fun showRecommended(response: SaveRecommendResponse) {
        pbRecommended.visibility = View.GONE
        tvRecommendSizeInfo.visibility = View.VISIBLE
        btnRecommendStart.isEnabled = true
        btnRecommendFinish.isEnabled = true

        // Shoe products pass through `ShoeStringHelper` with `false`, while the event built on
        // Finish uses `true` for the same value.
        if (product?.contains("SHOES") == true) {
            tvRecommendSizeInfo.text =
                ShoeStringHelper.formatShoeResultString(response.evmerexSizeCountry, false)
        } else {
            tvRecommendSizeInfo.text = response.evmerexSizeCountry
        }

        // Each start shows the answer again, so the buttons of an earlier answer go first.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.clearCheck()
        radioGroup.removeAllViews()
        if (!response.extra.isNullOrEmpty()) {
            // Keys and values come from the same map, so the same index in both arrays pairs a
            // size system with its size.
            val countryArray = response.extra.keys.toTypedArray()
            val sizeArray = response.extra.values.toTypedArray()

            // Seeded with the response's own system, so that system is skipped in the loop and
            // shows only once, as the last button.
            val addedTexts = mutableSetOf<String>(response.evmerexSizeCountrySystem)
            countryArray.forEachIndexed { index, s ->
                if (!addedTexts.contains(s)) {
                    val radioButton = RadioButton(rootView.context)
                    radioButton.layoutParams = getRadioButtonLayout()
                    radioButton.text = s
                    addTintColor(radioButton)
                    // The id is the key's index in the whole map, not a count of added buttons, so
                    // skipped keys keep the lookup aligned. With `extra` {"EU":"42","UK":"8"} and
                    // system "EU", only UK is added, with id 1, and checking it shows
                    // `sizeArray[1]` = "8".
                    radioButton.id = index
                    radioGroup.addView(radioButton)
                    addedTexts.add(s)
                }
            }
            val radioButton = RadioButton(rootView.context)
            radioButton.layoutParams = getRadioButtonLayout()
            radioButton.text = response.evmerexSizeCountrySystem
            // Separates the default button from the index-based ids, so the listener can show
            // `evmerexSizeCountry` for it.
            radioButton.id = DEFAULT_VALUE
            addTintColor(radioButton)
            radioGroup.addView(radioButton)
            // Checked before the listener is attached, so this first check doesn't rewrite the
            // text set above.
            radioGroup.check(radioButton.id)
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == DEFAULT_VALUE) {
                    tvRecommendSizeInfo.text = response.evmerexSizeCountry
                } else {
                    tvRecommendSizeInfo.text = sizeArray[checkedId]
                }
            }
            // Made visible only here, when `extra` has entries.
            radioGroup.visibility = View.VISIBLE
        }
    }

    private fun getRadioButtonLayout() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * Both the checked and the unchecked state get `colorPrimary`, so the button's circle keeps
     * one colour whether or not it is selected.
     */
    private fun addTintColor(radioButton: RadioButton) {

        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        )
        val colorList = ColorStateList(states, colors)
        radioButton.buttonTintList = colorList
        radioButton.invalidate()
    }

    private fun initViews(view: View) {
        tvRecommendSizeInfo = view.findViewById(R.id.tvRecommendSizeInfo)
        pbRecommended = view.findViewById(R.id.pbRecommended)
        btnRecommendFinish = view.findViewById(R.id.btnRecommendFinish)
        btnRecommendStart = view.findViewById(R.id.btnRecommendStart)
        radioGroup = view.findViewById(R.id.radioGroup)
        // The event is posted before `finish`, while `saveRecommendResponse` still holds the last
        // answer. It is null if no request has finished yet.
        btnRecommendFinish.setOnClickListener {
            sendRecommendSizeEvent()
            requireActivity().finish()
        }
        btnRecommendStart.setOnClickListener {
            navigateToStart()
        }
    }

    /**
     * Carries the product id and the whole response object to EventBus subscribers.
     */
    private fun sendRecommendSizeEvent(){
        val event = RecommendSizeEvent().apply {
            productId = product
            response = saveRecommendResponse
        }

        if (product?.contains("SHOES") == true) {
            // `toString` on the nullable result gives the text "null" when there is no response,
            // so the built string is never null.
            val usize = saveRecommendResponse?.let {
                ShoeStringHelper.formatShoeResultString(it.evmerexSizeCountry, true)
            }.toString()
            // This changes `evmerexSize` on the same response object that the event carries.
            event.response?.evmerexSize = "${saveRecommendResponse?.evmerexQuicksizeText} $usize"
        }
        EventBus.getDefault().post(event)
    }

    /**
     * Clears every back-stack entry first, then puts the error screen in `fragment_container` as
     * the only entry. A null `text` is passed on to `ErrorFragment.newInstance` as it is.
     */
    private fun navigateToError(text: String? = null) {
        requireActivity().supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.fragment_container, ErrorFragment.newInstance(text))
            .addToBackStack(null)
            .commit()
    }

    private fun navigateToStart() {
        // Pops every entry, inclusive of the first, so the container goes back to what it held
        // before anything was added to the back stack.
        requireActivity().supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(product: String, request: SaveRecommendRequest, popupData: PopupData) =
            ResultsFragment().apply {
                // Stored as JSON strings under the same keys that `onCreate` reads, so the objects
                // survive in the fragment's arguments.
                arguments = Bundle().apply {
                    putString("ARG_DATA", Gson().toJson(request))
                    putString("ARG_POPUP_DATA", Gson().toJson(popupData))
                    putString("ARG_PRODUCT", product)
                }
            }
    }
}
