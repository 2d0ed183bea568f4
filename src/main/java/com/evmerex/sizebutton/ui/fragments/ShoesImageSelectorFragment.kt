/*
 * Lets the user pick a foot type from a group of image radio buttons, then opens the results
 * screen with that choice written into the recommendation request. newInstance packs the arguments
 * into a Bundle as strings and JSON, and onCreate decodes them. onCreateView then wires the
 * buttons and preselects one foot type. The footType field is shared between the button click
 * listeners and getSaveRecommendRequest. onCreate must run before the views are set up, because
 * setRadioGroupChildren reads subjectData with !!.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.ui.views.checkables.ImageSelectorButton
import com.evmerex.sizebutton.ui.views.checkables.ImageSelectorRadioGroup
import com.evmerex.sizebutton.ui.views.checkables.RadioImageSelectorButton
import com.evmerex.sizebutton.utils.DataExtractionUtils
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SubjectData
import androidx.fragment.app.Fragment

/**
 * Bundle keys written by newInstance and read back in onCreate; both sides must use the same key.
 */
private const val ARG_PRODUCT = "ARG_PRODUCT"
private const val ARG_DATA = "ARG_DATA"
private const val ARG_USER = "ARG_USER"
private const val ARG_REQUEST = "ARG_REQUEST"

class ShoesImageSelectorFragment : Fragment() {
    private var product: String? = null
    private var user: String? = null
    /**
     * Stays null until a radio button is preselected or clicked; getSaveRecommendRequest turns
     * null into 0.
     */
    private var footType: Int? = null
    private var request: SaveRecommendRequest? = null
    private var data: PopupData? = null
    private lateinit var rgFeetType: ImageSelectorRadioGroup
    private var subjectData: SubjectData? = null

    /*
     * Reads the arguments and resolves the subject data for the selected sex
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            product = it.getString(ARG_PRODUCT)
            data = Gson().fromJson(it.getString(ARG_DATA), PopupData::class.java)
            user = it.getString(ARG_USER)
            request = Gson().fromJson(it.getString(ARG_REQUEST), SaveRecommendRequest::class.java)
        }
        // If the arguments or the decoded data lack dataMetric or sex, !! throws
        // NullPointerException here, before any view is created.
        subjectData = DataExtractionUtils.getSubjectDataBySex(
             this.data?.data?.dataMetric!!,
             this.data?.sex!!,
             null
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_shoes_image_selector, container, false)
        initViews(view)
        return view
    }

    private fun initViews(it: View) {
        setOnClickListeners(it)

        // rgFeetType is lateinit and is assigned here, just before setRadioGroupChildren uses it.
        rgFeetType = it.findViewById(R.id.rg_feet_type)
        setRadioGroupChildren(this.rgFeetType)
    }

    private fun setRadioGroupChildren(radioGroup: ImageSelectorRadioGroup) {
        val radioButtons = radioGroup.children
        for (button: View in radioButtons) {
            if (button is RadioImageSelectorButton) {
                // A nonzero subject foot type selects the matching button; 0 falls back to value
                // 1. For example, a foot type of 3 checks the button whose value is 3, and 0
                // checks the button whose value is 1.
                if (this.subjectData!!.footType != 0) {
                    button.isChecked = button.value == this.subjectData!!.footType
                } else {
                    button.isChecked = button.value == 1
                }
                // The button shown checked is the foot type chosen until another is clicked.
                if (button.isChecked) footType = button.value

            }
            // Every child gets this listener, whatever its type, so a click records that child's
            // value as the chosen foot type.
            button.setOnClickListener {
                footType = (it as ImageSelectorButton).value
            }
        }
    }

    private fun setOnClickListeners(it: View) {
        it.findViewById<Button>(R.id.btn_go_back).setOnClickListener { navigateToBack() }
        it.findViewById<Button>(R.id.btn_recommend_me).setOnClickListener { navigateToRecommend() }
    }

    private fun navigateToBack() {
        // Returns to whatever fragment was under this one on the back stack.
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun navigateToRecommend() {
        // If any argument is missing, the recommend click does nothing.
        if (product != null && request != null && data != null) {
            // request was checked non-null above, so getSaveRecommendRequest returns it with the
            // current foot type already applied.
            val fragment: Fragment = ResultsFragment.newInstance(product!!, getSaveRecommendRequest()!!, data!!)
            val fragmentManager = requireActivity().supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            // addToBackStack(null) lets the back button return to this selector after the results
            // appear.
            fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left
            ).replace(R.id.fragment_container, fragment).addToBackStack(null).commit()
        }
    }

    /**
     * Because the request is changed in place, a second click sends the same object carrying the
     * latest selection.
     */
    private fun getSaveRecommendRequest(): SaveRecommendRequest? {
        // footType is the checked button's value. This changes the stored request in place.
        request?.let { it.footType = footType ?: 0 }
        return request
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ShoesImageSelectorFragment.
         */
        @JvmStatic
        fun newInstance(product: String, user: String, data: PopupData, request: SaveRecommendRequest): ShoesImageSelectorFragment {
             // PopupData and the request are stored as Gson JSON strings, so onCreate rebuilds new
             // objects from them rather than receiving the instances passed in here.
             return ShoesImageSelectorFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DATA, Gson().toJson(data))
                    putString(ARG_PRODUCT, product)
                    putString(ARG_USER, user)
                    putString(ARG_REQUEST, Gson().toJson(request))
                }
            }
        }
    }
}
