/*
 * Shows a shoe brand's sizes grouped by region and lets the user pick one to ask for a size
 * recommendation. onCreate decodes the JSON arguments written by newInstance and turns the brand's
 * size map into a list of ShoeSizes. Each entry's position in that list is also its radio button's
 * id. onCreateView builds the region radio group, fills the grid with the checked region's values
 * and wires the listeners; changing region swaps the grid contents. Tapping a size stores it,
 * converts it with realSize, packs it with the subject data into a SaveRecommendRequest and
 * replaces this fragment with ResultsFragment on the back stack.
 */
package com.evmerex.sizebutton.ui.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.ui.adapters.ShoeSizesAdapter
import com.evmerex.sizebutton.utils.DataExtractionUtils
import com.evmerex.sizebutton.utils.ShoeStringHelper
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.ShoeFavs
import com.evmerex.sizequeryandroid.model.ShoeSizes
import com.evmerex.sizequeryandroid.model.SubjectData
import com.evmerex.sizequeryandroid.model.SubjectDataImperial

class ShoesSizeSelectFragment : Fragment() {
    private var product: String? = null
    /**
     * Label of the last tapped grid cell, set only by the grid's click listener just before
     * navigation.
     */
    private var shoeSize: String? = null
    private var shoeBrand: Int? = null
    private var user: String? = null
    private lateinit var rgSizeRegion: RadioGroup
    private lateinit var gvShoeSizes: GridView
    private lateinit var tvBrandText: TextView
    private lateinit var ivBrandImage: ImageView
    private lateinit var btnGoBack: Button
    private var sizesKeys: ArrayList<String>? = null
    private var shoeFav: ShoeFavs? = null
    /**
     * One entry per region of the brand's size map, in map order; an entry's position is also the
     * id of its radio button.
     */
    private var shoeFavSizes: ArrayList<ShoeSizes>? = null
    private var data: PopupData? = null
    private var defaultShoeSystem: String? = null
    private var selectedSex: String? = null
    private var subjectDataMetric: SubjectData? = null
    private var subjectDataImperial: SubjectDataImperial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            product = it.getString("product")
            user = it.getString("user")
            val dataJson = it.getString("data")
            val shoeFavJson = it.getString("shoeFav")
            // Gson returns null for a null string, so a missing argument leaves data or shoeFav
            // null, and the non-null assertions in updateSubjectData then throw.
            data = Gson().fromJson(dataJson, PopupData::class.java)
            shoeFav = Gson().fromJson(shoeFavJson, ShoeFavs::class.java)
        }
        shoeBrand = shoeFav?.id
        sizesKeys = ArrayList()
        shoeFavSizes = ArrayList()
        defaultShoeSystem = data?.shoeSystem
        // Both must run here, before onCreateView, because the radio group and the grid are built
        // from shoeFavSizes and the request later reads the subject data.
        updateSubjectData()
        initSizesData()
    }

    private fun updateSubjectData() {
        // The non-null assertions make a PopupData without metric data, imperial data or sex fail
        // here with a NullPointerException.
        subjectDataMetric = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataMetric!!, data?.sex!!, selectedSex)
        subjectDataImperial = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataImperial!!, data?.sex!!, selectedSex)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )
        : View {
            val view = inflater.inflate(R.layout.fragment_shoes_size_select, container, false)
            initViews(view)
            // setData must follow initViews because it reads the radio button that
            // initRegionRadioGroup checked.
            setData()
            return view
        }

    private fun initBrandImageView(it: View) {
        ivBrandImage = it.findViewById(R.id.iv_brand_image)
        if (shoeFav?.thumb.isNullOrEmpty().not()) {
            Glide.with(this).load(shoeFav?.thumb).into(ivBrandImage)
        }
    }

    private fun initBrandTextView(it: View) {
        tvBrandText = it.findViewById(R.id.tv_brand_text)
        tvBrandText.text = shoeFav?.text
    }

    private fun initRegionRadioGroup(it: View) {
        rgSizeRegion = it.findViewById(R.id.rg_size_region)
        shoeFavSizes?.forEachIndexed { index, sizes ->
            val radioButton = RadioButton(it.context)
            radioButton.text = sizes.region
            radioButton.addTintColor()
            // Using the index as id lets setData and realSize turn checkedRadioButtonId directly
            // into a shoeFavSizes index.
            radioButton.id = index
            rgSizeRegion.addView(radioButton)
            if (sizes.region == defaultShoeSystem) {
                // If no region equals defaultShoeSystem, nothing is checked and
                // checkedRadioButtonId stays -1.
                rgSizeRegion.check(index)
            }
        }
        // The listener is registered after the initial check, so it does not run before
        // gvShoeSizes is assigned and given an adapter. group[checkedId] reads the child at
        // position checkedId, which is the right button because ids are indexes.
        rgSizeRegion.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
            val text = (group[checkedId] as RadioButton).text
            val sizes = shoeFavSizes?.firstOrNull { it.region == text.toString() }
            val adapter = gvShoeSizes.adapter
            (adapter as ShoeSizesAdapter).update(sizes?.values ?: return@setOnCheckedChangeListener)
        }
    }

    private fun RadioButton.addTintColor()  {
        // Both states use colorPrimary, so the button keeps one tint whether it is checked or not.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked),
            ),
            intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            )
        )
        buttonTintList = colorStateList
        invalidate()
    }

    private fun initSizesGridView(it: View) {
        gvShoeSizes = it.findViewById(R.id.gv_shoe_sizes)
        gvShoeSizes.setOnItemClickListener { _, _, position, _ ->
            val adapter = gvShoeSizes.adapter as ShoeSizesAdapter
            // The label is stored before navigating because getSaveRecommendRequest reads it
            // through realSize.
            shoeSize = adapter.getItem(position)
            navigateToRecommend()
        }
    }

    private fun initBtnGoBack(it: View) {
        btnGoBack = it.findViewById(R.id.btn_go_back_sizes)
        btnGoBack.setOnClickListener {
            // Popping the back stack returns to the fragment shown before this one.
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    private fun initViews(it: View) {
        initBrandImageView(it)
        initBrandTextView(it)
        initRegionRadioGroup(it)
        initSizesGridView(it)
        initBtnGoBack(it)
    }

    /**
     * Each map entry becomes one ShoeSizes, with the key as the region and the value as its list
     * of size entries; the cast fails if sizes is null or not a map.
     */
    private fun initSizesData() {
        (shoeFav?.sizes as Map<*, *>).entries.forEach { item ->
            val sizes = ShoeSizes(item.key as String, item.value as ArrayList<ArrayList<*>>)
            shoeFavSizes?.add(sizes)
        }
    }

    private fun setData() {
        // The grid starts with the values of the checked region, or of the first region in map
        // order when none is checked.
        val adapter = shoeFavSizes?.get(rgSizeRegion.checkedRadioButtonId.coerceAtLeast(0))?.values?.let { ShoeSizesAdapter(it) }
        gvShoeSizes.adapter = adapter
    }

    private fun navigateToRecommend() {
        // Without a product or data, a tap on a size does nothing.
        val localProduct = product ?: return
        val localData = data ?: return
        val saveRecommendRequest = getSaveRecommendRequest()
        // The transaction is added to the back stack, so going back from the results returns to
        // this screen.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.fragment_container, ResultsFragment.newInstance(localProduct, saveRecommendRequest, localData) )
            .addToBackStack(null)
            .commit()
    }

    // Maps the displayed size of the shown region to the last value of its matching entry
    private fun realSize(shoeSize: String?): String? {
        // For an entry ["42", ["41.5", "42.5"]], "42" maps to "42.5". A size with no matching
        // entry is returned unchanged. With no region checked the grid shows the first one.
        val text = (rgSizeRegion[rgSizeRegion.checkedRadioButtonId.coerceAtLeast(0)] as RadioButton).text
        val sizes = shoeFavSizes?.firstOrNull { it.region == text.toString() }
        // If no region matches the checked button's label, the non-null assertion throws here.
        sizes?.values!!.forEach {
            if (ShoeStringHelper.formatUnicodeCharsList(arrayListOf(it))[0] == shoeSize) return (it[1] as ArrayList<String>).last()
        }
        return shoeSize
    }

    private fun getSaveRecommendRequest(): SaveRecommendRequest {
        val saveRecommendRequest = SaveRecommendRequest()

        // Any metricSystem other than "metric", including null, takes the age from the imperial
        // subject data.
        if (data?.metricSystem == "metric") {
            saveRecommendRequest.age = subjectDataMetric?.age
        } else {
            saveRecommendRequest.age = subjectDataImperial?.age
        }

        saveRecommendRequest.ck = data?.ck
        // The foot type always comes from the metric subject data, whichever system is in use.
        saveRecommendRequest.footType = subjectDataMetric?.footType
        saveRecommendRequest.metricSystem = data?.metricSystem
        saveRecommendRequest.w = "basic"
        saveRecommendRequest.shoeBrand = shoeBrand
        // The stored grid label is replaced by the value realSize maps it to before it is sent.
        saveRecommendRequest.shoeSize = realSize(shoeSize)
        saveRecommendRequest.sex = data?.sex
        saveRecommendRequest.user = user
        return saveRecommendRequest
    }

    companion object {
        @JvmStatic
        fun newInstance(product: String, user: String, data: PopupData, shoeFav: ShoeFavs) =
            ShoesSizeSelectFragment().apply {
                // These keys must match the ones read in onCreate; both objects travel as JSON
                // strings.
                arguments = Bundle().apply {
                    putString("data", Gson().toJson(data))
                    putString("shoeFav", Gson().toJson(shoeFav))
                    putString("product", product)
                    putString("user", user)
                }
            }
    }
}
