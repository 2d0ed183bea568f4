/*
 * Runs a form screen where the user enters height, chest, waist and hips in metric or imperial
 * units, picks a fit on a five-step slider and, for some products, a sex or age group. onCreate
 * turns the JSON arguments back into a PopupData, resolves limits, subject defaults and the shared
 * sex profile, and seeds both unit sets of values from the profile or those defaults. onCreateView
 * binds views, registers InputShape entries and listeners, fills the fields, and only then clears
 * the init flag, so messages stay hidden during setup. Switching units converts the stored values
 * from the form being left into the other form's fields. Continue validates the visible unit,
 * writes the values back into the shared profile and opens LastStepFormFragment with a
 * SaveRecommendRequest built from them.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.widget.doAfterTextChanged
import androidx.core.widget.doBeforeTextChanged
import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.model.Profile
import com.evmerex.sizebutton.model.SharedSexProfile
import com.evmerex.sizebutton.utils.DataExtractionUtils
import com.evmerex.sizebutton.utils.FormValidationHelpers
import com.evmerex.sizebutton.utils.InputShape
import com.evmerex.sizebutton.utils.MetricsConvertHelpers
import com.evmerex.sizequeryandroid.model.HeightImperial
import com.evmerex.sizequeryandroid.model.LimitsImperial
import com.evmerex.sizequeryandroid.model.LimitsMetric
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SubjectData
import com.evmerex.sizequeryandroid.model.SubjectDataImperial

import kotlin.math.floor
import kotlin.math.roundToInt

class YourMeasuresFormFragment : Fragment() {

    /**
     * Set from the fragment arguments in onCreate; data is the deserialized PopupData that
     * supplies every limit, default, image and sex mode used below.
     */
    private var product: String? = null
    private var data: PopupData? = null
    private var sexProfile: Profile? = null
    private var user: String? = null
    /**
     * Holds "male", "female" or "boy" in the unisex and human modes, and data.sex itself in any
     * other mode once initSexRadioGroup has run.
     */
    private var selectedSex: String? = null

    /**
     * Each measure is kept in both units at once; the unit toggle recomputes one set from the
     * other, and persistSharedData copies all of them into sexProfile.
     */
    private var heightCm = 0f
    /**
     * These may hold a fractional part even though the fields show whole numbers; the imperial
     * height listeners add that fraction back when the user edits the digits.
     */
    internal var heightFeet = 0f
    internal var heightInches = 0f
    private var chestCm = 0f
    private var chestInches = 0f
    private var waistCm = 0f
    private var waistInches = 0f
    private var hipsCm = 0f
    private var hipsInches = 0f
    /**
     * Equals heightFeet * 12 + heightInches when recomputed, e.g. 5 ft 7 in gives 67.
     */
    private var heightTotalInches = 0f
    /**
     * Min and max heights in total inches from limitsImperial; a limit of 4 ft 10 in becomes 4 *
     * 12 + 10 = 58.
     */
    private var minInchesHeight = 0f
    private var maxInchesHeight = 0f
    /**
     * Whole-number total inches of the two imperial height fields, compared with the two limits
     * above; only setCurrentInches changes it after onCreate.
     */
    private var currentInchesHeight = 0

    private var imageProductURL: String? = null

    /**
     * Chooses which form is visible, which inputs Continue validates and which unit set goes into
     * the request; tgBtnCmIn flips it.
     */
    private var isMetric: Boolean = true
    /**
     * Stays true until the end of onCreateView and is never set back; while it is true the range
     * checks clear errors on valid input but do not show messages for invalid input.
     */
    internal var init: Boolean = true

    private lateinit var limitsImperial: LimitsImperial
    private lateinit var limitsMetric: LimitsMetric
    /**
     * Default measurements for the current sex, picked by updateSubjectData and used when the
     * shared profile has no value.
     */
    private var subjectDataMetric: SubjectData? = null
    private var subjectDataImperial: SubjectDataImperial? = null
    /**
     * Names of the measures to show; handleInputsLoad acts only on "height", "waist", "chest" and
     * "hips".
     */
    private lateinit var measuresList: List<String>
    /**
     * One InputShape per field with its limits and a "metric" or "imperial" type; Continue filters
     * it by type to decide what to validate.
     */
    private lateinit var inputsList: MutableCollection<InputShape>

    /**
     * All views below are bound in initViews, so touching any of them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sbFitLooseControl: SeekBar
    private lateinit var btnFitter: Button
    private lateinit var btnLooser: Button
    private lateinit var tgBtnCmIn: ToggleButton
    private lateinit var tvBackToBasic: TextView
    private lateinit var btnContinue: Button
    private lateinit var ivProductImage: ImageView

    /**
     * Containers of the two unit forms; the toggle shows one and hides the other.
     */
    private lateinit var formMeasuresMetricView: View
    private lateinit var formMeasuresImperialView: View

    /**
     * Row layouts for each measure, one per unit; the set*LayoutVisibility methods always change
     * the metric and imperial rows together.
     */
    private lateinit var llHeightInputImperial: LinearLayout
    private lateinit var llHeightInputMetric: LinearLayout
    private lateinit var llChestInputImperial: LinearLayout
    private lateinit var llChestInputMetric: LinearLayout
    private lateinit var llWaistInputImperial: LinearLayout
    private lateinit var llWaistInputMetric: LinearLayout
    private lateinit var llHipsInputImperial: LinearLayout
    private lateinit var llHipsInputMetric: LinearLayout

    /**
     * Each measure pairs a TextInputLayout, which shows the range message, with the
     * TextInputEditText that holds the typed value.
     */
    private lateinit var tilHeightMetric: TextInputLayout
    private lateinit var tiEtHeightMetric: TextInputEditText

    /**
     * Imperial height is split into a feet field and an inches field that are validated together
     * as one total.
     */
    private lateinit var tilHeightFeetImperial: TextInputLayout
    private lateinit var tiEtHeightFeetImperial: TextInputEditText

    private lateinit var tilHeightInchesImperial: TextInputLayout
    private lateinit var tiEtHeightInchesImperial: TextInputEditText

    private lateinit var tilChestMetric: TextInputLayout
    private lateinit var tiEtChestMetric: TextInputEditText
    private lateinit var tilChestImperial: TextInputLayout
    private lateinit var tiEtChestImperial: TextInputEditText

    private lateinit var tilWaistMetric: TextInputLayout
    private lateinit var tiEtWaistMetric: TextInputEditText
    private lateinit var tilWaistImperial: TextInputLayout
    private lateinit var tiEtWaistImperial: TextInputEditText

    private lateinit var tilHipsMetric: TextInputLayout
    private lateinit var tiEtHipsMetric: TextInputEditText
    private lateinit var tilHipsImperial: TextInputLayout
    private lateinit var tiEtHipsImperial: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys match those written by newInstance; selectedSex is only taken from the
        // arguments when it is not blank.
        arguments?.let { args ->
            product = args.getString("ARG_PRODUCT")
            data = Gson().fromJson(args.getString("ARG_DATA"), PopupData::class.java)
            user = args.getString("ARG_USER")
            if(args.getString("ARG_SELECTED_SEX")?.isNotBlank() == true){
                selectedSex = args.getString("ARG_SELECTED_SEX")
            }
        }

        // The !! operators make onCreate throw NullPointerException when data or its measurements
        // or sexLimits are missing.
        measuresList = data?.measurements!!
        limitsImperial = data?.sexLimits!!.imperial
        limitsMetric = data?.sexLimits!!.metric
        inputsList = ArrayList()

        // Subject defaults are chosen with selectedSex as it stands after reading the arguments.
        updateSubjectData()

        minInchesHeight = (limitsImperial.height.min.ft * 12) + limitsImperial.height.min.inX
        maxInchesHeight = (limitsImperial.height.max.ft * 12) + limitsImperial.height.max.inX
        // Truncates to whole inches, e.g. a default of 5 ft 7.6 in gives 67.6 and then 67.
        currentInchesHeight = (subjectDataImperial?.height!!.ft * 12 + subjectDataImperial?.height!!.inX).toInt()

        imageProductURL = data?.image

        // initSelectedSex picks sexProfile, which initMeasuresValues reads first, so the two calls
        // must stay in this order.
        initSelectedSex()
        initMeasuresValues()
    }

    /**
     * Each value comes from the shared profile when it has one and otherwise from the subject
     * defaults; writing them back right away leaves the profile fully filled for later screens.
     */
    private fun initMeasuresValues() {
        heightCm = sexProfile?.metricHeight ?: subjectDataMetric?.height!!
        heightFeet = (sexProfile?.imperialHeight ?: subjectDataImperial?.height!!).ft
        heightInches = (sexProfile?.imperialHeight ?: subjectDataImperial?.height!!).inX
        // Uses the same HeightImperial source as the two lines above, e.g. 5 ft and 7 in give 67.
        heightTotalInches = (heightFeet) * 12 + heightInches
        chestCm = sexProfile?.chestMet ?: subjectDataMetric?.chest!!
        chestInches = sexProfile?.chestImp ?: subjectDataImperial?.chest!!
        waistCm = sexProfile?.waistMet ?: subjectDataMetric?.waist!!
        waistInches = sexProfile?.waistImp ?: subjectDataImperial?.waist!!
        hipsCm = sexProfile?.hipsMet ?: subjectDataMetric?.hips!!
        hipsInches = sexProfile?.hipsImp ?: subjectDataImperial?.hips!!

        persistSharedData()
    }

    /**
     * In unisex mode an earlier shared choice wins over the argument value, with "male" as the
     * fallback; human mode falls back to "boy"; any other mode clears the shared choice.
     */
    private fun initSelectedSex() {
        when {
            data?.sex == "unisex" -> {
                selectedSex = SharedSexProfile.selectedSex ?: "male"
                SharedSexProfile.selectedSex = selectedSex
            }
            data?.sex == "human" -> {
                selectedSex = SharedSexProfile.selectedSex ?: "boy"
                SharedSexProfile.selectedSex = selectedSex
            }
            else -> {
                SharedSexProfile.selectedSex = null
                selectedSex = null
            }
        }
        // Fetches the profile for the product's sex mode after the shared selection has been
        // updated.
        sexProfile = SharedSexProfile.getProfile(data?.sex)
    }

    /**
     * Copies all eight values into the shared profile and does nothing when sexProfile is null;
     * height is stored as a new HeightImperial built from the feet and inches values.
     */
    private fun persistSharedData() {
        sexProfile?.metricHeight = heightCm
        sexProfile?.imperialHeight = HeightImperial(heightFeet, heightInches)
        sexProfile?.chestMet = chestCm
        sexProfile?.chestImp = chestInches
        sexProfile?.waistMet = waistCm
        sexProfile?.waistImp = waistInches
        sexProfile?.hipsMet = hipsCm
        sexProfile?.hipsImp = hipsInches
    }

    /**
     * Reads only the fields of the visible unit, so values of the other unit stay as last
     * converted; a blank field keeps the stored value, and text that is not a number makes toFloat
     * throw NumberFormatException.
     */
    internal fun updateSharedProfile(){
        if(isMetric){
            if (tiEtHeightMetric.text.toString().isNotEmpty()){
                heightCm = tiEtHeightMetric.text.toString().toFloat()
            }
            if(tiEtChestMetric.text.toString().isNotEmpty()){
                chestCm = tiEtChestMetric.text.toString().toFloat()
            }
            if(tiEtWaistMetric.text.toString().isNotEmpty()){
                waistCm = tiEtWaistMetric.text.toString().toFloat()
            }
            if(tiEtHipsMetric.text.toString().isNotEmpty()){
                hipsCm = tiEtHipsMetric.text.toString().toFloat()
            }
        }else{
            // Imperial height here replaces heightFeet and heightInches with the whole typed
            // values, dropping any fraction the listeners kept.
            if(tiEtHeightFeetImperial.text.toString().isNotEmpty()){
                heightFeet = tiEtHeightFeetImperial.text.toString().toFloat()
            }
            if(tiEtHeightInchesImperial.text.toString().isNotEmpty()){
                heightInches = tiEtHeightInchesImperial.text.toString().toFloat()
            }
            if(tiEtChestImperial.text.toString().isNotEmpty()){
                chestInches = tiEtChestImperial.text.toString().toFloat()
            }
            if(tiEtWaistImperial.text.toString().isNotEmpty()){
                waistInches = tiEtWaistImperial.text.toString().toFloat()
            }
            if(tiEtHipsImperial.text.toString().isNotEmpty()){
                hipsInches = tiEtHipsImperial.text.toString().toFloat()
            }
        }
        persistSharedData()
    }

    /**
     * Listeners are attached before setDefaultFormValues, so the setText calls there fire them
     * while init is still true and no range message appears on the first display.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_your_measures_form, container, false)
        initViews(view)
        setOnClickListeners()
        initSeekBar()
        handleInputsLoad()
        initInputsListeners()
        setImperialHeightInputsListeners()
        setDefaultFormValues()
        init = false
        return view
    }

    private fun initViews(v: View) {
        sbFitLooseControl = v.findViewById(R.id.sb_fit_loose_control)
        btnFitter = v.findViewById(R.id.btn_fit_controller)
        btnLooser = v.findViewById(R.id.btn_loose_controller)
        tgBtnCmIn = v.findViewById(R.id.toggle_cm_in)
        tvBackToBasic = v.findViewById(R.id.tv_to_basic_measures)
        btnContinue = v.findViewById(R.id.btn_measures_continue)
        ivProductImage = v.findViewById(R.id.iv_product_measures)
        // Runs before the input views are bound and may set selectedSex and sexProfile when no
        // choice exists yet.
        initSexRadioGroup(v)

        initMetricViews(v)
        initImperialViews(v)
        initMetricInputs(v)
        initImperialInputs(v)
        initImageView()
    }

    /**
     * The image view is only made visible when there is a non-blank URL; otherwise it keeps the
     * visibility set in the layout.
     */
    private fun initImageView() {
        if(!imageProductURL.isNullOrBlank()){
            Glide.with(this).load(imageProductURL).into(ivProductImage)
            ivProductImage.visibility = View.VISIBLE
        }
    }

    private fun initMetricViews(v: View) {
        formMeasuresMetricView = v.findViewById(R.id.form_measures_metric_inputs)
        llHeightInputMetric = v.findViewById(R.id.ll_height_input_metric)
        llChestInputMetric = v.findViewById(R.id.ll_chest_input_metric)
        llWaistInputMetric = v.findViewById(R.id.ll_waist_input_metric)
        llHipsInputMetric = v.findViewById(R.id.ll_hips_input_metric)
    }

    private fun initImperialViews(v: View) {
        formMeasuresImperialView = v.findViewById(R.id.form_measures_imperial_inputs)
        llHeightInputImperial = v.findViewById(R.id.ll_height_input_imperial)
        llChestInputImperial = v.findViewById(R.id.ll_chest_input_imperial)
        llWaistInputImperial = v.findViewById(R.id.ll_waist_input_imperial)
        llHipsInputImperial = v.findViewById(R.id.ll_hips_input_imperial)
    }

    /**
     * Entries flagged skipListener get no generic range listener here; the rest use their own min
     * and max.
     */
    private fun initInputsListeners() {
        for (input in inputsList) {
            if (!input.skipListener) {
                setOnChangeTextListeners(
                    input.container!!,
                    input.input!!,
                    input.max,
                    input.min
                )
            }
        }
    }

    /**
     * Hides every row, then shows the row pair and registers metric and imperial InputShape
     * entries for each listed measure, in the order height, waist, chest, hips; an empty list
     * leaves every row hidden and adds nothing.
     */
    private fun handleInputsLoad() {
        hideAllInputsLayouts()
        if (measuresList.isNotEmpty()) {
            if (measuresList.contains("height")) {
                setHeightLayoutVisibility(View.VISIBLE)
                val maxHeightMetric = limitsMetric.height.max
                val minHeightMetric = limitsMetric.height.min

                // The visibility passed is read after setHeightLayoutVisibility above, so it is
                // VISIBLE.
                inputsList.add(
                    InputShape(
                        tilHeightMetric,
                        tiEtHeightMetric,
                        maxHeightMetric,
                        minHeightMetric,
                        "metric",
                        isMetric,
                        llHeightInputMetric.visibility
                    )
                )
                // Feet and inches get separate limits here; the combined total is checked by the
                // manage*ErrorMessage methods.
                val maxHeightFeetImperial = limitsImperial.height.max.ft
                val minHeightFeetImperial = limitsImperial.height.min.ft
                inputsList.add(
                    InputShape(
                        tilHeightFeetImperial,
                        tiEtHeightFeetImperial,
                        maxHeightFeetImperial,
                        minHeightFeetImperial,
                        "imperial",
                        !isMetric,
                        llHeightInputImperial.visibility,
                        true,
                        true
                    )
                )
                // The inches limits are the inch parts of the min and max heights, not a 0 to 11
                // range.
                val maxHeightInchesImperial = limitsImperial.height.max.inX
                val minHeightInchesImperial = limitsImperial.height.min.inX
                inputsList.add(
                    InputShape(
                        tilHeightInchesImperial,
                        tiEtHeightInchesImperial,
                        maxHeightInchesImperial,
                        minHeightInchesImperial,
                        "imperial",
                        !isMetric,
                        llHeightInputImperial.visibility,
                        true,
                        true
                    )
                )
            }
            if (measuresList.contains("waist")) {
                setWaistLayoutVisibility(View.VISIBLE)
                val maxWaistMetric = limitsMetric.waist.max
                val minWaistMetric = limitsMetric.waist.min
                inputsList.add(
                    InputShape(
                        tilWaistMetric,
                        tiEtWaistMetric,
                        maxWaistMetric,
                        minWaistMetric,
                        "metric",
                        isMetric,
                        llWaistInputMetric.visibility
                    )
                )
                val maxWaistImperial = limitsImperial.waist.max
                val minWaistImperial = limitsImperial.waist.min
                inputsList.add(
                    InputShape(
                        tilWaistImperial,
                        tiEtWaistImperial,
                        maxWaistImperial,
                        minWaistImperial,
                        "imperial",
                        !isMetric,
                        llWaistInputImperial.visibility
                    )
                )
            }
            if (measuresList.contains("chest")) {
                setChestLayoutVisibility(View.VISIBLE)
                val maxChestMetric = limitsMetric.chest.max
                val minChestMetric = limitsMetric.chest.min
                inputsList.add(
                    InputShape(
                        tilChestMetric,
                        tiEtChestMetric,
                        maxChestMetric,
                        minChestMetric,
                        "metric",
                        isMetric,
                        llChestInputMetric.visibility
                    )
                )
                val maxChestImperial = limitsImperial.chest.max
                val minChestImperial = limitsImperial.chest.min
                inputsList.add(
                    InputShape(
                        tilChestImperial,
                        tiEtChestImperial,
                        maxChestImperial,
                        minChestImperial,
                        "imperial",
                        !isMetric,
                        llChestInputImperial.visibility
                    )
                )
            }
            if (measuresList.contains("hips")) {
                setHipsLayoutVisibility(View.VISIBLE)
                val maxHipsMetric = limitsMetric.hips.max
                val minHipsMetric = limitsMetric.hips.min
                inputsList.add(
                    InputShape(
                        tilHipsMetric,
                        tiEtHipsMetric,
                        maxHipsMetric,
                        minHipsMetric,
                        "metric",
                        isMetric,
                        llHipsInputMetric.visibility
                    )
                )
                val maxHipsImperial = limitsImperial.hips.max
                val minHipsImperial = limitsImperial.hips.min
                inputsList.add(
                    InputShape(
                        tilHipsImperial,
                        tiEtHipsImperial,
                        maxHipsImperial,
                        minHipsImperial,
                        "imperial",
                        !isMetric,
                        llHipsInputImperial.visibility
                    )
                )
            }
        }
    }

    /**
     * Fills both unit forms; metric height is rounded while every other value is floored, e.g.
     * 172.6 cm shows "173" but a chest of 95.8 cm shows "95".
     */
    private fun setDefaultFormValues() {
        tiEtHeightMetric.setText(heightCm.roundToInt().toString())
        // The fraction dropped here stays in heightFeet and heightInches, where the imperial
        // height listeners keep it.
        tiEtHeightFeetImperial.setText(floor(heightFeet).toInt().toString())
        tiEtHeightInchesImperial.setText(floor(heightInches).toInt().toString())

        tiEtWaistMetric.setText(floor(waistCm).toInt().toString())
        tiEtWaistImperial.setText(floor(waistInches).toInt().toString())

        tiEtChestMetric.setText(floor(chestCm).toInt().toString())
        tiEtChestImperial.setText(floor(chestInches).toInt().toString())

        tiEtHipsMetric.setText(floor(hipsCm).toInt().toString())
        tiEtHipsImperial.setText(floor(hipsInches).toInt().toString())
    }

    /**
     * For each height field, the before-change watcher saves what getDecimalPart returns for the
     * stored value, and the after-change watcher sets the stored value to the typed whole number
     * plus that saved part.
     */
    private fun setImperialHeightInputsListeners() {
        // Locals captured by the lambdas below, shared by the watchers of the feet field.
        var intPartFt = 0
        var decPartFt = 0f
        tiEtHeightFeetImperial.doOnTextChanged { text, _, _, _ ->
            manageHeightFeetErrorMessage(text.toString())
        }
        // toFloat throws NumberFormatException if the current text is not blank but does not parse
        // as a number.
        tiEtHeightFeetImperial.doBeforeTextChanged { _, _, _, _ ->
            val text = tiEtHeightFeetImperial.text.toString()
            if(text.isNotBlank()){
                val number = text.toFloat()
                intPartFt = number.toInt()
                decPartFt = MetricsConvertHelpers.getDecimalPart(heightFeet)
            }

        }
        // Validates first, so the message reflects the new text even when the stored value is not
        // updated below.
        tiEtHeightFeetImperial.doAfterTextChanged { editable ->
            manageHeightFeetErrorMessage(editable.toString())
            val text =  editable.toString()
            // Empty or non-integer text such as "5.5" leaves heightFeet unchanged.
            if(text.toIntOrNull() != null){
                intPartFt = editable.toString().toInt()
                heightFeet = intPartFt + decPartFt
            }
        }
        var intPartIn = 0
        var decPartIn = 0f
        tiEtHeightInchesImperial.doOnTextChanged { text, _, _, _ ->
            manageHeightInchesErrorMessage(text.toString())
        }
        tiEtHeightInchesImperial.doBeforeTextChanged { _, _, _, _ ->
            val text = tiEtHeightInchesImperial.text.toString()
            if(text.isNotBlank()){
                val number = text.toFloat()
                intPartIn = number.toInt()
                decPartIn = MetricsConvertHelpers.getDecimalPart(heightInches)
            }

        }
        tiEtHeightInchesImperial.doAfterTextChanged { editable ->
            manageHeightInchesErrorMessage(editable.toString())
            val text =  editable.toString()
            if(text.toIntOrNull() != null){
                intPartIn = editable.toString().toInt()
                heightInches = intPartIn + decPartIn
            }
        }

        // Leaving either field also reruns the combined height check.
        tiEtHeightFeetImperial.setOnFocusChangeListener { v, focus ->
            if (!focus) {
                manageHeightFeetErrorMessage((v as TextInputEditText).text.toString())
            }
        }
        tiEtHeightInchesImperial.setOnFocusChangeListener { v, focus ->
            if (!focus) {
                manageHeightInchesErrorMessage((v as TextInputEditText).text.toString())
            }
        }

    }

    /**
     * Returns true only when a message was set; with init true an invalid value still returns
     * false.
     */
    private fun manageHeightInchesErrorMessage(text: String) : Boolean {
        var hasError = false
        // Refreshes the total from both fields before the range test, so the test sees the other
        // field's current text.
        setCurrentInches(tiEtHeightFeetImperial.text.toString(), text)
        // An empty or non-numeric field counts as invalid, but it is only flagged once init is
        // false. While init is true, false is returned even for an out-of-range value.
        if (text.toIntOrNull() != null &&
            !((currentInchesHeight < minInchesHeight) ||
                (currentInchesHeight > maxInchesHeight) ||
                text.toInt() > 11)
        ) {
            // A valid inches value clears the messages on both height fields, since one combined
            // range applies to both.
            setInputError(tilHeightInchesImperial, "")
            setInputError(tilHeightFeetImperial, "")
        } else if (!init) {
            // With limits of 4 ft 10 in and 6 ft 8 in the message reads "4 ft. 10 in. - 6 ft. 8
            // in." and is set on both fields.
            setInputError(tilHeightInchesImperial,
                "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - " +
                    "${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in.")
            setInputError(tilHeightFeetImperial,
                "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - " +
                    "${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in.")
            hasError = true
        }
        return hasError
    }

    /**
     * Same combined check as above but without the inches above 11 test, so "5" and "12" give 72
     * inches and pass here when 72 is in range.
     */
    private fun manageHeightFeetErrorMessage(text: String): Boolean {
        var hasError = false
        // When the inches field is not a whole number the total is not updated, and the range test
        // uses the previous total.
        setCurrentInches(text, tiEtHeightInchesImperial.text.toString())
        if (text.toIntOrNull() != null &&
            !((currentInchesHeight < minInchesHeight) || (currentInchesHeight > maxInchesHeight))
        ) {
            setInputError(tilHeightFeetImperial, "")
            setInputError(tilHeightInchesImperial, "")
        } else if (!init) {
            setInputError(tilHeightFeetImperial,
                "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - " +
                    "${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in.")

            setInputError(tilHeightInchesImperial,
                "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - " +
                    "${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in.")

            hasError = true
        }
        return hasError
    }

    /**
     * The total is updated only when both fields hold whole numbers; otherwise the last total is
     * kept. For example, "5" and "7" give 5 * 12 + 7 = 67.
     */
    private fun setCurrentInches(feet: String, inches: String) {
        if (feet.toIntOrNull() != null) {
            if (inches.toIntOrNull() != null) {
                currentInchesHeight = (feet.toInt() * 12) + inches.toInt()
            }
        }
    }

    /**
     * Both unit rows of every measure are hidden, so only measures named in measuresList reappear.
     */
    private fun hideAllInputsLayouts() {
        setHeightLayoutVisibility(View.GONE)
        setChestLayoutVisibility(View.GONE)
        setWaistLayoutVisibility(View.GONE)
        setHipsLayoutVisibility(View.GONE)
    }

    /**
     * Keeping metric and imperial rows in step means the two forms always show the same measures.
     */
    private fun setHeightLayoutVisibility(visibility: Int) {
        llHeightInputMetric.visibility = visibility
        llHeightInputImperial.visibility = visibility
    }

    private fun setChestLayoutVisibility(visibility: Int) {
        llChestInputMetric.visibility = visibility
        llChestInputImperial.visibility = visibility
    }

    private fun setWaistLayoutVisibility(visibility: Int) {
        llWaistInputMetric.visibility = visibility
        llWaistInputImperial.visibility = visibility
    }

    private fun setHipsLayoutVisibility(visibility: Int) {
        llHipsInputMetric.visibility = visibility
        llHipsInputImperial.visibility = visibility
    }

    private fun initMetricInputs(v: View) {
        tilHeightMetric = v.findViewById(R.id.til_height_measures_metric)
        tiEtHeightMetric = v.findViewById(R.id.ti_et_height_measures_metric)
        // Selecting all on focus lets a typed value replace the prefilled one instead of being
        // appended to it.
        tiEtHeightMetric.setSelectAllOnFocus(true)
        tilChestMetric = v.findViewById(R.id.til_chest_measures_metric)
        tiEtChestMetric = v.findViewById(R.id.ti_et_chest_measures_metric)
        tiEtChestMetric.setSelectAllOnFocus(true)
        tilWaistMetric = v.findViewById(R.id.til_waist_measures_metric)
        tiEtWaistMetric = v.findViewById(R.id.ti_et_waist_measures_metric)
        tiEtWaistMetric.setSelectAllOnFocus(true)
        tilHipsMetric = v.findViewById(R.id.til_hips_measures_metric)
        tiEtHipsMetric = v.findViewById(R.id.ti_et_hips_measures_metric)
        tiEtHipsMetric.setSelectAllOnFocus(true)
    }

    private fun initImperialInputs(v: View) {
        tilHeightFeetImperial = v.findViewById(R.id.til_measures_feet)
        tiEtHeightFeetImperial = v.findViewById(R.id.ti_et_measures_feet)
        tiEtHeightFeetImperial.setSelectAllOnFocus(true)
        tilHeightInchesImperial = v.findViewById(R.id.til_measures_inches)
        tiEtHeightInchesImperial = v.findViewById(R.id.ti_et_measures_inches)
        tiEtHeightInchesImperial.setSelectAllOnFocus(true)

        tilChestImperial = v.findViewById(R.id.til_chest_measures_imperial)
        tiEtChestImperial = v.findViewById(R.id.ti_et_chest_measures_imperial)
        tiEtChestImperial.setSelectAllOnFocus(true)
        tilWaistImperial = v.findViewById(R.id.til_waist_measures_imperial)
        tiEtWaistImperial = v.findViewById(R.id.ti_et_waist_measures_imperial)
        tiEtWaistImperial.setSelectAllOnFocus(true)
        tilHipsImperial = v.findViewById(R.id.til_hips_measures_imperial)
        tiEtHipsImperial = v.findViewById(R.id.ti_et_hips_measures_imperial)
        tiEtHipsImperial.setSelectAllOnFocus(true)
    }

    /**
     * Unisex mode shows a male/female group and human mode an adult/child group, where adult maps
     * to "male" and child to "boy"; other modes show neither and send data.sex as the selection.
     */
    private fun initSexRadioGroup(v: View) {
        when {
            data?.sex == "unisex" -> {
                v.findViewById<View>(R.id.iSex).visibility = View.VISIBLE
                val rgSex = v.findViewById<RadioGroup>(R.id.rgSex)
                if(selectedSex.isNullOrEmpty()){
                    rgSex.check(R.id.male)
                    selectedSex = "male"
                    SharedSexProfile.selectedSex = selectedSex
                }else{
                    if (selectedSex == "male") {
                        rgSex.check(R.id.male)
                    } else if (selectedSex == "female") {
                        rgSex.check(R.id.female)
                    }
                }
                // A change stores the new choice in the shared profile, switches to that choice's
                // profile and reloads defaults, fields and slider.
                rgSex.setOnCheckedChangeListener { _, checkedId ->
                   selectedSex = if(checkedId == R.id.male){
                        "male"
                    }else "female"
                    SharedSexProfile.selectedSex = selectedSex
                    sexProfile = SharedSexProfile.getProfile(data?.sex)
                    updateDataAndViewsOnSexChange()
                }
            }
            // In unisex mode a selectedSex other than "male" or "female" leaves no radio button
            // checked; in human mode the same holds for values other than "male" and "boy".
            data?.sex == "human" -> {
                v.findViewById<View>(R.id.iHuman).visibility = View.VISIBLE
                val rgHuman = v.findViewById<RadioGroup>(R.id.rgHuman)
                if (selectedSex.isNullOrEmpty()) {
                    rgHuman.check(R.id.adult)
                    // Reached only when selectedSex is empty, which initSelectedSex normally
                    // prevents by choosing a default.
                    selectedSex = "male"
                    SharedSexProfile.selectedSex = selectedSex
                    sexProfile = SharedSexProfile.getProfile(data?.sex)
                } else {
                    if (selectedSex == "male") {
                        rgHuman.check(R.id.adult)
                    } else if (selectedSex == "boy") {
                        rgHuman.check(R.id.child)
                    }
                }
                rgHuman.setOnCheckedChangeListener { _, checkedId ->
                    selectedSex = if (checkedId == R.id.adult) {
                        "male"
                    } else {
                        "boy"
                    }
                    SharedSexProfile.selectedSex = selectedSex
                    sexProfile = SharedSexProfile.getProfile(data?.sex)
                    updateDataAndViewsOnSexChange()
                }
            }
            else -> {
                // In modes without a chooser the product's own sex value is the selection.
                selectedSex = data?.sex
            }
        }
        // Fetched again so sexProfile matches any selection made above.
        sexProfile = SharedSexProfile.getProfile(data?.sex)
    }

    /**
     * Always starts from the subject default, not from sexProfile.fit, which onProgressChanged
     * updates instead.
     */
    private fun initSeekBar() {
        // The default fit is shifted down by one, e.g. fit 3 becomes progress 2.
        sbFitLooseControl.progress = (subjectDataMetric!!.fit - 1)
        // The max is set after the progress, so a shifted fit above 4 is clamped to 4 when the max
        // shrinks.
        sbFitLooseControl.max = 4
        sbFitLooseControl.keyProgressIncrement = 1
        // Each call installs a fresh listener in place of the previous one; on the first call the
        // progress above is set before any listener exists, so the buttons keep their layout state
        // until the next change.
        setOnChangeSeekBarListener()
    }

    private fun setOnClickListeners() {
        tvBackToBasic.setOnClickListener { navigateToMainForm() }

        // Steps one notch tighter; onProgressChanged disables this button at progress 0.
        btnFitter.setOnClickListener {
            if (sbFitLooseControl.progress < 0) {
                sbFitLooseControl.progress = 0
                return@setOnClickListener
            }
            sbFitLooseControl.progress -= 1
        }
        // Steps one notch looser; onProgressChanged disables this button at progress 4.
        btnLooser.setOnClickListener {
            if (sbFitLooseControl.progress > 4) {
                sbFitLooseControl.progress = 4
                return@setOnClickListener
            }
            sbFitLooseControl.progress += 1
        }
        // Unchecked means centimetres and checked means inches.
        tgBtnCmIn.setOnCheckedChangeListener { _, checked ->
            if (!checked) {
                // show metric form
                isMetric = true
                // Converts the values out of the form being left before that form is hidden.
                updateInputsAndValuesOnMetricChange()
                formMeasuresMetricView.visibility = View.VISIBLE
                formMeasuresImperialView.visibility = View.GONE
            } else {
                // show imperial form
                isMetric = false
                updateInputsAndValuesOnMetricChange()
                formMeasuresMetricView.visibility = View.GONE
                formMeasuresImperialView.visibility = View.VISIBLE

            }
            // Rebuilds row visibility and appends InputShape entries again for the listed
            // measures.
            handleInputsLoad()
        }
        // Only the visible unit's inputs are checked; the profile is updated and the next screen
        // opened only when every check passes.
        btnContinue.setOnClickListener {
            val validInputs : Boolean
            if (isMetric) {
                val inputs = inputsList.filter { it.type == "metric" }
                validInputs = FormValidationHelpers.isArrayInputsValid(inputs, true)
            } else {
                // Imperial height fields are left out here and checked as one total by
                // isImperialHeightValid, which only runs after the other fields pass.
                val inputs = inputsList.filter { it.type == "imperial" && !it.isImperialHeight }
                validInputs = FormValidationHelpers.isArrayInputsValid(inputs, true)
                if(validInputs){
                    if(!isImperialHeightValid()){
                        return@setOnClickListener
                    }
                }
            }
            if(validInputs){
                // Runs before navigation because the request is built from the stored values this
                // updates.
                updateSharedProfile()
                navigateToLastStepForm()
            }
        }
    }

    /**
     * Picks the target unit from isMetric, which the toggle listener has already changed.
     */
    private fun updateInputsAndValuesOnMetricChange(){
        if(isMetric){
            updateHeightInputsAndValues("metric")
            updateInputsAndValues("metric")
        }else{
            updateHeightInputsAndValues("imperial")
            updateInputsAndValues("imperial")
        }
    }

    /**
     * Going to metric ignores the feet and inches fields and uses heightFeet and heightInches,
     * which the height listeners keep current; going to imperial reads the centimetre field,
     * keeping heightCm when it is blank.
     */
    private fun updateHeightInputsAndValues(type: String) {
        if(type == "metric"){
            // Stored for use by getSaveRecommendRequest, which recomputes it in imperial mode.
            heightTotalInches =
                MetricsConvertHelpers.getTotalInchesFromImperial(HeightImperial(heightFeet, heightInches))
            heightCm = MetricsConvertHelpers.fromFeetInchesToCm(heightFeet, heightInches)
            tiEtHeightMetric.setText(floor(heightCm).toInt().toString())
        }else if(type == "imperial"){
            // The centimetre field's whole value replaces heightCm here, dropping any fraction it
            // had.
            val value = tiEtHeightMetric.text.toString()
            if(value.isNotBlank()){
                heightCm = value.toFloat()
            }
            heightTotalInches = MetricsConvertHelpers.getTotalInchesFromCm(heightCm)
            heightFeet = MetricsConvertHelpers.getImperialFromTotalInches(heightTotalInches).ft
            heightInches = MetricsConvertHelpers.getImperialFromTotalInches(heightTotalInches).inX
            tiEtHeightFeetImperial.setText(floor(heightFeet).toInt().toString())
            tiEtHeightInchesImperial.setText(floor(heightInches).toInt().toString())
        }
    }

    /**
     * For chest, waist and hips, reads the field of the unit being left, adds what getDecimalPart
     * returns for the stored value, converts the sum and writes the floored result into the other
     * unit's field; a blank field keeps the stored value.
     */
    private fun updateInputsAndValues(type: String){
        if(type == "metric"){
            var value = tiEtChestImperial.text.toString()
            if(value.isNotBlank()){
                // The added part comes from the stored value, so it is added even when the user
                // has typed a new whole number.
                chestInches = value.toFloat() + MetricsConvertHelpers.getDecimalPart(chestInches)
            }
            chestCm = MetricsConvertHelpers.fromInchesToCm(chestInches)
            tiEtChestMetric.setText(floor(chestCm).toInt().toString())

            value = tiEtWaistImperial.text.toString()
            if(value.isNotBlank()){
                waistInches = value.toFloat()+ MetricsConvertHelpers.getDecimalPart(waistInches)
            }
            waistCm = MetricsConvertHelpers.fromInchesToCm(waistInches)
            tiEtWaistMetric.setText(floor(waistCm).toInt().toString())

            value = tiEtHipsImperial.text.toString()
            if(value.isNotBlank()){
                hipsInches = value.toFloat()+ MetricsConvertHelpers.getDecimalPart(hipsInches)
            }
            hipsCm = MetricsConvertHelpers.fromInchesToCm(hipsInches)
            tiEtHipsMetric.setText(floor(hipsCm).toInt().toString())

        }else if(type == "imperial"){
            var value = tiEtChestMetric.text.toString()
            if(value.isNotBlank()){
                chestCm = value.toFloat() + MetricsConvertHelpers.getDecimalPart(chestCm)
            }
            chestInches = MetricsConvertHelpers.getTotalInchesFromCm(chestCm)
            tiEtChestImperial.setText(floor(chestInches).toInt().toString())

            value = tiEtWaistMetric.text.toString()
            if(value.isNotBlank()){
                waistCm = value.toFloat() + MetricsConvertHelpers.getDecimalPart(waistCm)
            }
            waistInches = MetricsConvertHelpers.getTotalInchesFromCm(waistCm)
            tiEtWaistImperial.setText(floor(waistInches).toInt().toString())

            value = tiEtHipsMetric.text.toString()
            if(value.isNotBlank()){
                hipsCm = value.toFloat() + MetricsConvertHelpers.getDecimalPart(hipsCm)
            }
            hipsInches = MetricsConvertHelpers.getTotalInchesFromCm(hipsCm)
            tiEtHipsImperial.setText(floor(hipsInches).toInt().toString())
        }
    }

    /**
     * Runs both checks so messages can appear on both fields; init is false by then, so invalid
     * input always shows the range.
     */
    private fun isImperialHeightValid(): Boolean {
        val heightFeet = tiEtHeightFeetImperial.text.toString()
        val heightInches = tiEtHeightInchesImperial.text.toString()
        val feetHasError = manageHeightFeetErrorMessage(heightFeet)
        val inchesHasError = manageHeightInchesErrorMessage(heightInches)
        return !feetHasError && !inchesHasError
    }

    /**
     * Fires for user and programmatic changes alike, so the button states and the stored fit
     * always follow the slider.
     */
    private fun setOnChangeSeekBarListener() {
        sbFitLooseControl.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                btnFitter.isEnabled = progress > 0
                btnLooser.isEnabled = progress < 4
                // The shared profile keeps the 0 to 4 progress, not the shifted default used in
                // initSeekBar.
                sexProfile?.fit = progress
            }
            override fun onStartTrackingTouch(seek: SeekBar) {}
            override fun onStopTrackingTouch(seek: SeekBar) {}
        })
    }

    /**
     * While typing, the error is only cleared, never set; messages appear on focus loss once init
     * is false.
     */
    private fun setOnChangeTextListeners(container: TextInputLayout, input: TextInputEditText, max: Float, min: Float) {
        // The toInt call runs only after validMinimumNumberLength returns true, since && stops at
        // the first false.
        input.doOnTextChanged { _, _, _, _ ->
            if(DataExtractionUtils.validMinimumNumberLength(container.editText?.text.toString(), min) &&
                container.editText!!.text.toString().toInt() <= max){
                setInputError(container,"")
            }
        }
        // Flags empty, non-integer or out-of-range text; decimal text such as "80.5" counts as
        // invalid here.
        input.setOnFocusChangeListener { v, focus ->
            if (!focus) {
                val text = (v as TextInputEditText).text.toString()
                // Empty, non-numeric or out-of-range text is flagged only once init is false.
                if (text.toIntOrNull() != null && !(text.toInt() < min || text.toInt() > max)) {
                    setInputError(container, "")
                } else if (!init) {
                    // Limits are rounded for display, e.g. min 60.4 and max 120.6 give "60 - 121".
                    setInputError(container, "" + min.roundToInt() + " - " + max.roundToInt())
                }
            }
        }
    }

    /**
     * An empty msg hides the message on the TextInputLayout.
     */
    internal fun setInputError(container: TextInputLayout, msg: String) {
        container.error = msg
    }

    /**
     * Pops the top back-stack entry, returning to the previous form; values not yet written by
     * updateSharedProfile are not carried back.
     */
    private fun navigateToMainForm() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Builds the request in the unit of the visible form, with "metric" or "imperial" as both
     * system names and the raw slider progress as fit.
     */
    private fun getSaveRecommendRequest() : SaveRecommendRequest {
        val saveRecommendRequest = SaveRecommendRequest()
        saveRecommendRequest.sk = data?.sk
        saveRecommendRequest.ck = data?.ck
        saveRecommendRequest.sex = this.selectedSex
        saveRecommendRequest.user = this.user
        saveRecommendRequest.fit = this.sbFitLooseControl.progress
        // Always sent as "adv" from this screen.
        saveRecommendRequest.w = "adv"
        if(isMetric){
            // Stored values win when positive; the field text is only parsed when a stored value
            // is 0 or less, and blank text there makes toFloat throw.
            saveRecommendRequest.height = if(heightCm > 0) heightCm.toString() else tiEtHeightMetric.text.toString().toFloat().toString()
            saveRecommendRequest.chest = if(chestCm > 0) chestCm.toString() else tiEtChestMetric.text.toString().toFloat().toString()
            saveRecommendRequest.waist = if(waistCm > 0) waistCm.toString() else tiEtWaistMetric.text.toString().toFloat().toString()
            // Hips is truncated to a whole number while the other measures keep their fraction,
            // e.g. 98.6 cm hips give "98" but a 95.8 cm chest gives "95.8".
            saveRecommendRequest.hips = if(hipsCm > 0) hipsCm.toInt().toString() else tiEtHipsMetric.text.toString().toFloat().toString()
            saveRecommendRequest.metricSystem = "metric"
            saveRecommendRequest.massSystem = "metric"
        }else{
            // Imperial height is sent as total inches, e.g. 5 ft and 7.5 in give 67.5.
            heightTotalInches = heightFeet * 12 + heightInches
            saveRecommendRequest.height =
                if (heightTotalInches > 0) heightTotalInches.toString()
                else ((tiEtHeightFeetImperial.text.toString().toFloat() * 12) + tiEtHeightInchesImperial.text.toString()
                    .toFloat()).toString()
            saveRecommendRequest.chest = if(chestInches > 0) chestInches.toString() else tiEtChestImperial.text.toString().toFloat().toString()
            saveRecommendRequest.waist = if(waistInches > 0) waistInches.toString() else tiEtWaistImperial.text.toString().toFloat().toString()
            saveRecommendRequest.hips = if(hipsInches > 0) hipsInches.toInt().toString() else tiEtHipsImperial.text.toString().toFloat().toString()
            saveRecommendRequest.metricSystem = "imperial"
            saveRecommendRequest.massSystem = "imperial"
        }
        return saveRecommendRequest
    }

    /**
     * Replaces the current fragment in fragment_container with slide animations and adds the
     * transaction to the back stack, so Back returns to this form.
     */
    private fun navigateToLastStepForm() {
        val saveRecommendRequest = getSaveRecommendRequest()
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.fragment_container, LastStepFormFragment.newInstance(product!!, data!!, saveRecommendRequest, true, selectedSex))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Chooses entries from the metric and imperial data sets for the product's sex mode and
     * current selection; missing data or sex makes the !! operators throw.
     */
    private fun updateSubjectData() {
        subjectDataMetric = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataMetric!!, data?.sex!!, selectedSex)
        subjectDataImperial = DataExtractionUtils.getSubjectDataBySex(data?.data?.dataImperial!!, data?.sex!!, selectedSex)
    }

    /**
     * Subject data must be refreshed first because initMeasuresValues falls back to it; the fields
     * and slider are then redrawn from the new values.
     */
    private fun updateDataAndViewsOnSexChange() {
        updateSubjectData()
        initMeasuresValues()
        setDefaultFormValues()
        initSeekBar()
    }

    /**
     * Packs the arguments read back in onCreate.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            product: String,
            user: String,
            data: PopupData,
            selectedSex: String) =
            YourMeasuresFormFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_PRODUCT", product)
                    // PopupData travels as a Gson JSON string and is parsed again in onCreate.
                    putString("ARG_DATA", Gson().toJson(data))
                    putString("ARG_USER", user)
                    putString("ARG_SELECTED_SEX", selectedSex)
                }
            }
    }
}
