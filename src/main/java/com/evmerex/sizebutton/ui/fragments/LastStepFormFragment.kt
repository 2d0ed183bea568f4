/*
 * Implements the last step of a sizing form, where the user enters an age and picks body-shape
 * images before a recommendation is requested. newInstance packs the product, the PopupData and
 * the request into a Bundle, with the objects as Gson JSON. onCreate decodes them, works out the
 * effective sex and which chest, waist and hips selectors to show. onCreateView binds the views,
 * installs listeners, hides every selector and then shows and preselects the chosen ones. Age
 * checks write tilAge.error, and the recommend button copies age and types into the request and
 * opens ResultsFragment only when that error is blank.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.ui.views.checkables.ImageSelectorButton
import com.evmerex.sizebutton.ui.views.checkables.ImageSelectorRadioGroup
import com.evmerex.sizebutton.ui.views.checkables.RadioImageSelectorButton
import com.evmerex.sizebutton.utils.DataExtractionUtils
import com.evmerex.sizequeryandroid.model.MeasureLimitMetric
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SubjectData
import kotlin.math.roundToInt

/**
 * Bundle keys written by newInstance and read back in onCreate, so each pair must stay identical.
 */
private const val ARG_PRODUCT = "ARG_PRODUCT"

private const val ARG_IS_FROM_ADVANCED = "ARG_IS_FROM_ADVANCED"
private const val ARG_REQUEST = "ARG_REQUEST"
private const val ARG_SELECTED_SEX = "ARG_SELECTED_SEX"

// the fragment initialization parameters
private const val ARG_DATA = "ARG_DATA"

// The sexes whose body-shape selectors exist in the layout
private val SEX_WITH_SELECTOR = listOf("male", "female")

class LastStepFormFragment : Fragment() {

    private var product: String? = null
    private var data: PopupData? = null
    // The sex passed in by the caller; sex holds the effective value actually used for selector
    // choices.
    private var selectedSex: String? = null
    // Set in onCreate from data.sexLimits, so it is ready before any listener reads its min and
    // max.
    private lateinit var ageLimitsMetric: MeasureLimitMetric
    // Its age prefills the age field, and its stored types decide which image option starts
    // checked.
    private var subjectData: SubjectData? = null
    private var isFromAdvanced = false
    private var sex: String? = null
    private var request: SaveRecommendRequest? = null
    // Computed once in onCreate and read by loadImageSelectors; all three stay false when
    // isFromAdvanced is true.
    private var showChestImageSelector = false
    private var showHipsImageSelector = false
    private var showWaistImageSelector = false
    // Null until an option's click listener runs; getSaveRecommendRequest turns null into 0.
    private var chestType: Int? = null
    private var hipsType: Int? = null
    private var waistType: Int? = null

    /// Views ///
    private lateinit var llChestMale: LinearLayout
    private lateinit var llChestFemale: LinearLayout
    private lateinit var llWaistMale: LinearLayout
    private lateinit var llWaistFemale: LinearLayout
    private lateinit var llHipsFemale: LinearLayout
    private lateinit var rgChestMale: ImageSelectorRadioGroup
    private lateinit var rgChestFemale: ImageSelectorRadioGroup
    private lateinit var rgWaistMale: ImageSelectorRadioGroup
    private lateinit var rgWaistFemale: ImageSelectorRadioGroup
    private lateinit var rgHipsFemale: ImageSelectorRadioGroup
    private lateinit var btnGoBack: Button
    private lateinit var btnRecommendMe: Button
    private lateinit var tilAge: TextInputLayout
    private lateinit var tietAge: TextInputEditText

    // Requires arguments whose ARG_DATA JSON has sexLimits, data.dataMetric and sex, because the
    // !! assertions below throw when any of them is null.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            product = it.getString(ARG_PRODUCT)
            data = Gson().fromJson(it.getString(ARG_DATA), PopupData::class.java)
            isFromAdvanced = it.getBoolean(ARG_IS_FROM_ADVANCED)
            request = Gson().fromJson(it.getString(ARG_REQUEST), SaveRecommendRequest::class.java)
            selectedSex = it.getString(ARG_SELECTED_SEX)
        }
        ageLimitsMetric = data?.sexLimits!!.metric.age

        subjectData = DataExtractionUtils.getSubjectDataBySex(
            data?.data?.dataMetric!!,
            data?.sex!!,
            selectedSex
        )

        val measurementList = data?.measurements

        // A null or "" selectedSex falls back to data.sex, so selectedSex "female" over data.sex
        // "male" gives "female".
        sex = if (selectedSex.isNullOrEmpty()) {
            data?.sex
        } else {
            selectedSex
        }

        val zone = data?.zone

        // Zone "upper" without "chest" in the measurements still shows chest, while zone "lower"
        // shows it only when "chest" is listed.
        if (SEX_WITH_SELECTOR.contains(sex) && !isFromAdvanced) {
            if (measurementList!!.contains("chest") || zone != "lower") {
                showChestImageSelector = true
            }
        }

        // Waist has no zone or measurement condition, so it appears for every male or female
        // subject outside the advanced flow.
        if (SEX_WITH_SELECTOR.contains(sex) && !isFromAdvanced) {
            showWaistImageSelector = true
        }

        // Hips exist only for female; with zone "lower" the || stops before measurementList is
        // dereferenced.
        if (sex == "female" && !isFromAdvanced) {
            if (zone == "lower" || measurementList!!.contains("hips")) {
                showHipsImageSelector = true
            }
        }
    }

    // initViews must run first because the later steps use its lateinit views. The text watchers
    // are added after the age is prefilled, so that setText triggers no check and tilAge.error
    // starts empty.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView =  inflater.inflate(R.layout.fragment_last_step_form, container, false)
        initViews(rootView)
        setOnClickListeners()
        setOnChangeTextListeners()
        hideImageSelectorsOnInit()
        loadImageSelectors()
        return rootView
    }

    private fun initViews(rootView: View) {
        btnGoBack = rootView.findViewById(R.id.btn_go_back)
        btnRecommendMe = rootView.findViewById(R.id.btn_recommend_me)
        llChestMale = rootView.findViewById(R.id.ll_chest_male_selector)
        llChestFemale =  rootView.findViewById(R.id.ll_chest_female_selector)
        llWaistMale = rootView.findViewById(R.id.ll_waist_male_selector)
        llWaistFemale = rootView.findViewById(R.id.ll_waist_female_selector)
        llHipsFemale =  rootView.findViewById(R.id.ll_hips_female_selector)
        rgChestFemale = rootView.findViewById(R.id.rg_female_chest)
        rgChestMale = rootView.findViewById(R.id.rg_male_chest)
        rgHipsFemale = rootView.findViewById(R.id.rg_female_hips)
        rgWaistFemale = rootView.findViewById(R.id.rg_female_waist)
        rgWaistMale = rootView.findViewById(R.id.rg_male_waist)
        tilAge = rootView.findViewById(R.id.til_age)
        tietAge = rootView.findViewById(R.id.ti_et_age)
        // Focusing the field selects the prefilled age, so typing replaces it instead of
        // appending.
        tietAge.setSelectAllOnFocus(true)
        subjectData?.let {
            val age = it.age.toString()
            tietAge.setText(age)
        }
    }

    private fun hideImageSelectorsOnInit() {
        llChestMale.visibility = View.GONE
        llChestFemale.visibility = View.GONE
        llWaistMale.visibility = View.GONE
        llWaistFemale.visibility = View.GONE
        llHipsFemale.visibility = View.GONE
    }

    // Runs after hideImageSelectorsOnInit, so only the flagged containers end up visible. Chest
    // and waist choose a container by sex, and a sex other than male or female shows neither.
    private fun loadImageSelectors() {
        if(showChestImageSelector) {
            if(sex == "male") {
                llChestMale.visibility = View.VISIBLE
                setRadioGroupChildren(rgChestMale)
            } else if(sex == "female") {
                llChestFemale.visibility = View.VISIBLE
                setRadioGroupChildren(rgChestFemale)
            }
        }
        if(showWaistImageSelector) {
            if(sex == "male") {
                llWaistMale.visibility = View.VISIBLE
                setRadioGroupChildren(rgWaistMale)
            } else if(sex == "female") {
                llWaistFemale.visibility = View.VISIBLE
                setRadioGroupChildren(rgWaistFemale)
            }
        }
        if(showHipsImageSelector) {
            llHipsFemale.visibility = View.VISIBLE
            setRadioGroupChildren(rgHipsFemale)
        }
    }

    /**
     * The preselected option counts as chosen: chestType, waistType and hipsType take its value and
     * change when the user clicks another option. getSaveRecommendRequest sends 0 for a type
     * whose selector is not shown.
     */
    private fun setRadioGroupChildren(radioGroup: ImageSelectorRadioGroup) {
        // subjectData must be non-null whenever a selector is shown, or the !! reads below throw.
        radioGroup.children.forEach { view ->
            if (view is RadioImageSelectorButton) {
                // Without a stored type, the option with value 1 is preselected
                when (radioGroup.type) {
                    "chest" -> {
                        // A stored chestType of 3 checks only the option whose value is 3 and
                        // unchecks the others.
                        if(subjectData!!.chestType != 0) {
                            view.isChecked = view.value == subjectData!!.chestType
                        } else {
                            view.isChecked = view.value == 1
                        }
                    }
                    "waist" -> {
                        if(subjectData!!.waistType != 0) {
                            view.isChecked = view.value == subjectData!!.waistType
                        } else {
                            view.isChecked = view.value == 1
                        }
                    }
                    "hips" -> {
                        if(subjectData!!.hipsType != 0) {
                            view.isChecked = view.value == subjectData!!.hipsType
                        } else {
                            view.isChecked = view.value == 1
                        }
                    }
                }

                // Records the tapped option's value in the field matching the group's type; a
                // group of any other type clears all three types.
                view.setOnClickListener {
                    val selectedRadioButton = it as ImageSelectorButton

                    when(radioGroup.type) {
                        "chest" -> {
                            chestType = selectedRadioButton.value
                        }
                        "waist" -> {
                            waistType = selectedRadioButton.value
                        }
                        "hips" -> {
                            hipsType = selectedRadioButton.value
                        }
                        else -> {
                            chestType = null
                            waistType = null
                            hipsType = null
                        }
                    }
                }
                // Firing the checked option's listener stores the preselected value, so a stored
                // waistType of 2 yields waistType = 2 before any tap.
                if (view.isChecked) view.callOnClick()
            }
        }
    }

    private fun setOnClickListeners() {
        btnGoBack.setOnClickListener {
            navigateToBack()
        }

        // Navigation happens only when tilAge.error is null or blank, meaning no check has
        // rejected the current text.
        btnRecommendMe.setOnClickListener {
            /// Go to Result Screen
            // An age field left empty, with no subject age to start from, has no error yet.
            if(tietAge.text.toString().toIntOrNull() == null) {
                // roundToInt rounds each limit to the nearest whole number, so min 16.4 and max
                // 99.6 read "16 - 100".
                tilAge.error = "${ageLimitsMetric.min.roundToInt()} - ${ageLimitsMetric.max.roundToInt()}"
            }
            if(tilAge.error.isNullOrBlank()) {
                navigateToRecommend()
            }

        }
    }

    // Adds two watchers that run the same range check, one in onTextChanged and one in
    // afterTextChanged, so each edit sets the error twice.
    private fun setOnChangeTextListeners() {
        tietAge.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text that is not a whole number (empty, a lone sign, or too long for an Int) is
                // caught first by short-circuit. With min 16.0 and max 99.0 the error reads
                // "16 - 99".
                if(s.toString().toIntOrNull() == null ||
                    (Integer.parseInt(s.toString()).toFloat() < ageLimitsMetric.min ||
                    Integer.parseInt(s.toString()).toFloat() > ageLimitsMetric.max)) {
                    tilAge.error = "${ageLimitsMetric.min.roundToInt()} - ${ageLimitsMetric.max.roundToInt()}"
                } else {
                    // An empty string counts as blank, which lets the recommend button proceed.
                    tilAge.error = ""
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        tietAge.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // With limits 16.0 to 99.0, "120" sets the range error and "30" clears it.
                val valueString = s.toString()
                if(valueString.toIntOrNull() == null ||
                    (Integer.parseInt(valueString).toFloat() < ageLimitsMetric.min ||
                            Integer.parseInt(valueString).toFloat() > ageLimitsMetric.max)) {
                    tilAge.error = "${ageLimitsMetric.min.roundToInt()} - ${ageLimitsMetric.max.roundToInt()}"
                } else {
                    tilAge.error = ""
                }
            }

        })
    }

    private fun navigateToBack() {
        // Pops the top entry of the activity's fragment back stack.
        requireActivity().supportFragmentManager.popBackStack()
    }

    // Mutates and returns the fragment's own request object, which onCreate decoded from JSON and
    // so is separate from the caller's instance; with a null request it returns null.
    private fun getSaveRecommendRequest(): SaveRecommendRequest? {
        // This runs only when tilAge shows no error, which means the text parsed within the age
        // limits.
        request?.age = tietAge.text.toString().toInt()
        // The type of a selector that is not shown is sent as 0, the same value
        // setRadioGroupChildren reads as no stored type.
        request?.hipsType = hipsType ?: 0
        request?.waistType = waistType ?: 0
        request?.chestType = chestType ?: 0
        return request
    }

    private fun navigateToRecommend() {
        // If any of the three is null the click does nothing. request is non-null here, so
        // getSaveRecommendRequest returns it.
        if(product != null && request != null && data != null) {
            val resultsFragment =
                ResultsFragment.newInstance(product!!, getSaveRecommendRequest()!!, data!!)
            val transaction = requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            // addToBackStack lets back navigation, or navigateToBack in the next screen, return to
            // this form.
            transaction.replace(R.id.fragment_container, resultsFragment).addToBackStack(null)
                .commit()
        }
    }

    companion object {
        /**
         * Data and request cross the Bundle as Gson JSON strings, and onCreate rebuilds them as
         * new objects.
         */
        @JvmStatic
        fun newInstance(product: String, data: PopupData, request: SaveRecommendRequest, isFromAdvanced: Boolean, selectedSex: String?) =
            LastStepFormFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PRODUCT, product)
                    putString(ARG_DATA, Gson().toJson(data))
                    putString(ARG_REQUEST, Gson().toJson(request))
                    putBoolean(ARG_IS_FROM_ADVANCED, isFromAdvanced)
                    putString(ARG_SELECTED_SEX, selectedSex)
                }
            }
    }
}
