/*
 * Lets the user pick a foot length from a spinner in either centimetres or inches, then passes the
 * choice on as a SaveRecommendRequest to the next screen. onCreate rebuilds PopupData from the
 * JSON argument, takes the sex-specific data for both unit systems and seeds one remembered foot
 * value per unit. The cm/in toggle flips isMetric and rebuilds the spinner, and spinner selections
 * overwrite the remembered value for the current unit. The continue button reads isMetric and that
 * value at click time to build the request, while the other button opens ShoesFormFragment with
 * the same arguments.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.utils.DataExtractionUtils
import com.evmerex.sizequeryandroid.model.MeasureLimitMetric
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SubjectData
import com.evmerex.sizequeryandroid.model.SubjectDataImperial
import kotlin.math.round

/**
 * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
 * constants.
 */
private const val ARG_PRODUCT = "ARG_PRODUCT"
private const val ARG_DATA = "ARG_DATA"
private const val ARG_USER = "ARG_USER"

class ShoesMeasuresFragment : Fragment() {

    private var product: String? = null
    private var data: PopupData? = null
    private var user: String? = null

    private lateinit var tgBtnCmIn: ToggleButton
    private lateinit var spFoot: Spinner
    private lateinit var iv_product_main: ImageView
    /**
     * True means centimetres; the toggle's checked state means inches.
     */
    private var isMetric: Boolean = true
    private var dataMetric: SubjectData? = null
    private var dataImperial: SubjectDataImperial? = null
    /**
     * Seeded in onCreate from the subject data, then replaced by min + position * step whenever a
     * spinner item is picked in metric mode.
     */
    private var footLimitSelectedMetric: Float = 0f   // final calculated, en centimetros
    private var footLimitSelectedImperial: Float = 0f  // final calculated, en pulgadas

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            product = bundle.getString(ARG_PRODUCT)
            // Without ARG_DATA, data stays null and the non-null assertions below throw in
            // onCreate.
            data = Gson().fromJson(bundle.getString(ARG_DATA), PopupData::class.java)
            user = bundle.getString(ARG_USER)
        }

        // Requires metric and imperial data plus a sex in PopupData; any missing piece throws
        // NullPointerException here.
        dataMetric = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataMetric!!, data?.sex!!, null)
        dataImperial = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataImperial!!, data?.sex!!, null)

        // These seeds let updateFootSpinnerAdapter preselect the stored foot size the first time
        // the spinner is filled.
        footLimitSelectedMetric = dataMetric?.foot!!
        footLimitSelectedImperial = dataImperial?.foot!!

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_shoes_measures, container, false)
        initViews(view)
        return view
    }

    /**
     * initFootSpinner must finish before the user can flip the toggle, because the toggle listener
     * rebuilds the lateinit spFoot.
     */
    private fun initViews(view: View) {
        initImageProduct(view)
        initToggleCmIn(view)
        initFootSpinner(view)
        initMeasuresButton(view)
        initBtContinue(view)

    }

    private fun initImageProduct(view: View) {
        iv_product_main = view.findViewById(R.id.iv_product_main)
        val image = data?.image
        // The image is only loaded and shown for a non-blank URL; otherwise the view keeps the
        // visibility set in the layout.
        if (!image.isNullOrBlank()) {
            Glide.with(this).load(image).into(iv_product_main)
            iv_product_main.visibility = View.VISIBLE
        }

    }

    private fun initToggleCmIn(view: View) {
        tgBtnCmIn = view.findViewById(R.id.toggle_cm_in)
        tgBtnCmIn.setOnCheckedChangeListener { _, isChecked ->
            isMetric = !isChecked
            // Values are not converted between units: each unit keeps its own remembered value,
            // and the spinner is rebuilt and reselected from the one for the new unit.
            updateFootSpinnerAdapter()
        }
    }

    private fun initMeasuresButton(view: View) {
        val btnMeasures = view.findViewById<View>(R.id.tv_to_basic_measures)
        btnMeasures.setOnClickListener {
            navigateToShoesForm()
        }
    }

    private fun initFootSpinner(view: View?) {
        // Fails with a cast exception if the view is null or has no spFoot.
        spFoot = view?.findViewById(R.id.spFoot) as Spinner

        updateFootSpinnerAdapter()

        spFoot.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val footLimits: MeasureLimitMetric?
                if (isMetric) {
                    // Limits are picked by the current unit, matching the list built by
                    // updateFootSpinnerAdapter, so a position maps to the same value.
                    footLimits = data?.sexLimits?.metric?.foot
                } else {
                    footLimits = data?.sexLimits?.imperial?.foot
                }
                footLimits?.let {
                    val min = footLimits.min
                    val step = footLimits.step
                    if (isMetric) {
                        // With min 20, step 0.5 and position 3 this gives 20 + 3 * 0.5 = 21.5.
                        footLimitSelectedMetric = min + position * step
                    }
                    // Only the current unit's value changes; the other unit keeps its last choice.
                    if (!isMetric) {
                        footLimitSelectedImperial = min + position * step
                    }
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun initBtContinue(view: View) {
        val btnMeasures = view.findViewById<Button>(R.id.btn_main_continue)
        btnMeasures.setOnClickListener {
            navigateToShoesImageSelectorForm()
        }
    }


    private fun updateFootSpinnerAdapter() {
        val footLimits: MeasureLimitMetric?
        if (isMetric) {
            footLimits = data?.sexLimits?.metric?.foot
        } else {
            footLimits = data?.sexLimits?.imperial?.foot
        }
        val units = if (isMetric) {
            "cm"
        } else {
            "in"
        }
        // Without limits for the current unit the spinner is hidden and the remembered value stays
        // as seeded.
        if (footLimits != null) {
            spFoot.visibility = View.VISIBLE
            val list = ArrayList<String>()
            var value = footLimits.min
            // Items run from min up to but not including max. For example, min 22, max 23 and step
            // 0.5 give "22.0 cm" and "22.5 cm".
            while (value < footLimits.max) {
                list.add("$value $units")
                // keep two decimals so the float steps don't drift
                value = round((value + footLimits.step) * 100f) / 100f
            }
            // The adapter is null when the fragment has no activity, and the spinner is then left
            // without items.
            val adapter = activity?.let {
                ArrayAdapter(
                    it, android.R.layout.simple_spinner_item, list
                )
            }
            adapter?.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
            spFoot.adapter = adapter
            val footSize =
                if (isMetric) footLimitSelectedMetric else footLimitSelectedImperial
            // The match is by exact text, so the remembered value must format the same way as the
            // list entries. For example, 25.5f gives "25.5 cm".
            val selectFromList = adapter?.getPosition("$footSize $units")
            // A found position is selected. A null adapter gives position 0. A value that is not
            // in the list (-1) leaves the spinner's current selection.
            if (selectFromList == null || selectFromList != -1) {
                spFoot.setSelection(selectFromList ?: 0)
            }
        } else {
            spFoot.visibility = View.GONE
        }
    }


    private fun navigateToShoesForm() {
        val transaction: FragmentTransaction =
            requireActivity().supportFragmentManager.beginTransaction()
        transaction
            .replace(R.id.fragment_container, ShoesFormFragment.newInstance(product!!, user!!, data!!))
            .addToBackStack(null)
            .commit()
    }

    private fun navigateToShoesImageSelectorForm() {
        // Built at click time, so the request reflects the unit and foot value current at that
        // moment.
        val saveRecommendRequest = getSaveRecommendRequest()
        val transaction: FragmentTransaction =
            requireActivity().supportFragmentManager.beginTransaction()
        transaction
            .replace(
                R.id.fragment_container, ShoesImageSelectorFragment.newInstance(
                    product!!, user!!, data!!, saveRecommendRequest
                )
            )
            .addToBackStack(null)
            .commit()
    }

    private fun getSaveRecommendRequest(): SaveRecommendRequest {
        val saveRecommendRequest = SaveRecommendRequest()

        saveRecommendRequest.sk = data?.sk
        saveRecommendRequest.ck = data?.ck
        // Any sex other than exactly "female", including null, is sent as "male".
        val sex = if (data?.sex == "female") {
            "female"
        } else {
            "male"
        }
        saveRecommendRequest.sex = sex
        saveRecommendRequest.user = user
        saveRecommendRequest.w = "adv"

        // Only the active unit system's foot value and data are sent, and metricSystem tells the
        // receiver which one it is.
        if (isMetric) {
            saveRecommendRequest.foot = footLimitSelectedMetric
            saveRecommendRequest.age = if (data?.sex == "female")
                data?.data?.dataMetric?.female?.age
            else
                data?.data?.dataMetric?.male?.age

            saveRecommendRequest.footType = if (data?.sex == "female")
                data?.data?.dataMetric?.female?.footType
            else
                data?.data?.dataMetric?.male?.footType

            saveRecommendRequest.footWidth = if (data?.sex == "female")
                data?.data?.dataMetric?.female?.footWidth
            else
                data?.data?.dataMetric?.male?.footWidth
            saveRecommendRequest.metricSystem = "metric"
        } else {
            saveRecommendRequest.foot = footLimitSelectedImperial
            saveRecommendRequest.age = if (data?.sex == "female")
                data?.data?.dataImperial?.female?.age
            else
                data?.data?.dataImperial?.male?.age

            saveRecommendRequest.footType = if (data?.sex == "female")
                data?.data?.dataImperial?.female?.footType
            else
                data?.data?.dataImperial?.male?.footType

            saveRecommendRequest.footWidth = if (data?.sex == "female")
                data?.data?.dataImperial?.female?.footWidth
            else
                data?.data?.dataImperial?.male?.footWidth
            saveRecommendRequest.metricSystem = "imperial"
        }

        return saveRecommendRequest
    }

    companion object {

        /**
         * PopupData travels as a JSON string so it can sit in the Bundle, and onCreate parses it
         * back with Gson.
         */
        @JvmStatic
        fun newInstance(product: String, user: String, data: PopupData) =
            ShoesMeasuresFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DATA, Gson().toJson(data))
                    putString(ARG_PRODUCT, product)
                    putString(ARG_USER, user)
                }
            }
    }
}
