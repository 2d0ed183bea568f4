/*
 * Shows a form that collects height, weight, age and fit in either metric or imperial units, then
 * moves the user on with a SaveRecommendRequest built from the answers. onCreate turns the JSON
 * PopupData from the arguments into limits, subject defaults, a selected sex and starting values,
 * and writes those values back into the shared Profile. onCreateView binds the views, attaches
 * listeners, builds inputsList and fills the fields; the init flag stops error messages from
 * appearing during that setup. The unit toggle converts the stored values between systems.
 * Continue validates only the shown system, saves it to the profile and opens LastStepFormFragment
 * or ResultsFragment.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

class MainFormFragment : Fragment() {
    /**
     * Stays true until onCreateView has filled the fields. While it is true, the error handlers
     * never show a message for invalid text and return false, so the setText calls in
     * setDefaultFormValues cannot mark fields red.
     */
    var init = true
    private var product: String? = null
    private var user: String? = null
    /**
     * Switched by the cm/in toggle. It chooses which fields updateSharedProfile reads, which
     * inputs Continue validates and which units getSaveRecommendRequest sends.
     */
    private var isMetric = true
    private var data: PopupData? = null

    /**
     * Rebuilt by handleInputsLoad with one InputShape per field. The Continue handler filters it
     * by type.
     */
    private lateinit var inputsList: MutableCollection<InputShape>

    private var heightCm: Float = 0F
    /**
     * Always feet * 12 + inches when it is recomputed, e.g. 5 ft 7 in gives 67.
     */
    private var heightTotalInches: Float = 0F
    /**
     * Float, so a fractional part can survive while the user edits only the whole-number text in
     * the feet or inches field.
     */
    internal var heightFeet: Float = 0F
    internal var heightInches: Float = 0F
    private var weightKg: Float = 0F
    private var weightLbs: Float = 0F
    private var age: Int = 0
    private var fitValue: Int = 0
    /**
     * The bound in total inches, from the imperial limits. The two height error handlers compare
     * currentInchesHeight against it.
     */
    private var minInchesHeight: Float = 0F
    private var maxInchesHeight: Float = 0F
    /**
     * The last total built from two whole-number feet and inches fields. setCurrentInches leaves
     * it unchanged when either field holds other text.
     */
    private var currentInchesHeight: Int = 0

    private var selectedSex: String? = null
    /**
     * The shared profile for data.sex. Its stored values override the subject defaults, and
     * persistSharedData copies every measure back into it.
     */
    private var sexProfile: Profile? = null
    private var subjectDataMetric: SubjectData? = null
    private var subjectDataImperial: SubjectDataImperial? = null
    private lateinit var limitsMetric: LimitsMetric
    private lateinit var limitsImperial: LimitsImperial

    private lateinit var formInputsMetricView: View
    private lateinit var formInputsImperialView: View
    private lateinit var tvYourMeasures: TextView
    private lateinit var sbFitLooseControl: SeekBar
    private lateinit var btnFitter: Button
    private lateinit var btnLooser: Button
    private lateinit var btnContinue: Button
    private lateinit var tgBtnCmIn: ToggleButton

    private var isOnlyHeight: Boolean = false
    private var imageProductURL: String? = null

    private lateinit var ivProductImage: ImageView
    private lateinit var llInputWeightMetric: LinearLayout
    private lateinit var llInputWeightImperial: LinearLayout
    private lateinit var llInputAgeImperial: LinearLayout
    private lateinit var llInputAgeMetric: LinearLayout
    private lateinit var tilHeightMetric: TextInputLayout
    private lateinit var tiEtHeightMetric: TextInputEditText
    private lateinit var tilWeightMetric: TextInputLayout
    private lateinit var tiEtWeightMetric: TextInputEditText
    private lateinit var tilAgeMainMetric: TextInputLayout
    private lateinit var tiEtAgeMainMetric: TextInputEditText
    private lateinit var tilInchesImperial: TextInputLayout
    private lateinit var tiEtInchesImperial: TextInputEditText
    private lateinit var tilFeetImperial: TextInputLayout
    private lateinit var tiEtFeetImperial: TextInputEditText
    private lateinit var tilWeightImperial: TextInputLayout
    private lateinit var tiEtWeightImperial: TextInputEditText
    private lateinit var tilAgeMainImperial: TextInputLayout
    private lateinit var tiEtAgeMainImperial: TextInputEditText

    /**
     * Order matters here. Limits and subject data come first, then the sex and its profile, then
     * initMeasuresValues, which reads both. data must deserialize to a non-null object or the
     * first data!! throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            product = args.getString("ARG_PRODUCT")
            args.getString("ARG_DATA").let {
                data = Gson().fromJson(it, PopupData::class.java)
            }
            user = args.getString("ARG_USER")
        }

        inputsList = ArrayList()

        limitsImperial = data!!.sexLimits.imperial
        limitsMetric = data!!.sexLimits.metric

        // Picks the default subject data before initSelectedSex runs.
        // updateDataAndViewsOnSexChange calls it again after a radio change.
        updateSubjectData()

        isOnlyHeight = data!!.onlyHeight

        // Converts the feet-and-inches limit to total inches, e.g. 4 ft 6 in gives 4 * 12 + 6 =
        // 54. The max below works the same way.
        minInchesHeight =
            (limitsImperial.height.min.ft * 12) + limitsImperial.height.min.inX

        maxInchesHeight =
            (limitsImperial.height.max.ft * 12) + limitsImperial.height.max.inX

        // Seeds the height total from the subject defaults, so the height checks have a value even
        // before both fields parse.
        currentInchesHeight =
            ((subjectDataImperial!!.height.ft * 12) + subjectDataImperial!!.height.inX).toInt()

        imageProductURL = data?.image

        initSelectedSex()

        initMeasuresValues()
    }

    /**
     * Each measure comes from the profile when that property is non-null, otherwise from the
     * metric or imperial subject data. For example, a profile weightMet of 72 wins over the
     * default weight. persistSharedData then writes all values back, so once this has run with a
     * profile, none of that profile's fields are null.
     */
    private fun initMeasuresValues() {
        heightCm = if (sexProfile?.metricHeight != null)
            sexProfile?.metricHeight!!
        else
            subjectDataMetric!!.height
        heightFeet =
            if (sexProfile?.imperialHeight != null) sexProfile!!.imperialHeight!!.ft
            else subjectDataImperial!!.height.ft
        heightInches =
            if (sexProfile?.imperialHeight != null) sexProfile!!.imperialHeight!!.inX
            else subjectDataImperial!!.height.inX
        heightTotalInches =
            (heightFeet) * 12 + heightInches
        weightKg =
            if (sexProfile?.weightMet != null) sexProfile!!.weightMet!! else subjectDataMetric!!.weight
        weightLbs =
            if (sexProfile?.weightImp != null) sexProfile!!.weightImp!! else subjectDataImperial!!.weight
        age =
            if (sexProfile?.age != null) sexProfile!!.age!! else subjectDataMetric!!.age
        fitValue =
            if (sexProfile?.fit != null) sexProfile!!.fit!! else subjectDataMetric!!.fit

        persistSharedData()
    }

    /**
     * For "unisex" and "human", an earlier shared selection is reused, or "male" when there is
     * none, and stored back. Any other sex clears the shared selection. The profile is always
     * looked up by data.sex, not by the selected sex.
     */
    private fun initSelectedSex() {
        if (data?.sex == "unisex") {
            selectedSex = SharedSexProfile.selectedSex ?: "male"
            SharedSexProfile.selectedSex = selectedSex
        } else if (data?.sex == "human") {
            selectedSex = SharedSexProfile.selectedSex ?: "male"
            SharedSexProfile.selectedSex = selectedSex
        } else {
            selectedSex = null
            SharedSexProfile.selectedSex = null
        }

        sexProfile = SharedSexProfile.getProfile(data?.sex)
    }

    /**
     * Reads only the fields of the shown system. A blank field keeps the earlier value, and the
     * other system's values are left as they were. The text is parsed with toInt or toFloat, so
     * the Continue handler validates the fields before calling this.
     */
    internal fun updateSharedProfile() {
        if (isMetric) {
            if (tiEtAgeMainMetric.text.toString().isNotEmpty())
                age = tiEtAgeMainMetric.text.toString().toInt()

            if (tiEtWeightMetric.text.toString().isNotEmpty())
                weightKg = tiEtWeightMetric.text.toString().toFloat()

            if (tiEtHeightMetric.text.toString().isNotEmpty())
                heightCm = tiEtHeightMetric.text.toString().toFloat()
        } else {
            if (tiEtAgeMainImperial.text.toString().isNotEmpty())
                age = tiEtAgeMainImperial.text.toString().toInt()

            if (tiEtWeightImperial.text.toString().isNotEmpty())
                weightLbs = tiEtWeightImperial.text.toString().toFloat()

            if (tiEtFeetImperial.text.toString().isNotEmpty())
                heightFeet = tiEtFeetImperial.text.toString().toFloat()

            if (tiEtInchesImperial.text.toString().isNotEmpty())
                heightInches = tiEtInchesImperial.text.toString().toFloat()
        }

        persistSharedData()
    }

    /**
     * Does nothing when sexProfile is null. Otherwise it overwrites every measure and the fit, and
     * stores the height as a new HeightImperial.
     */
    private fun persistSharedData() {
        sexProfile?.metricHeight = heightCm
        sexProfile?.imperialHeight = HeightImperial(heightFeet, heightInches)
        sexProfile?.weightMet = weightKg
        sexProfile?.weightImp = weightLbs
        sexProfile?.fit = fitValue
        sexProfile?.age = age
    }

    /**
     * Order matters. The views must be bound before anything touches the lateinit fields.
     * inputsList must exist before initInputsListeners loops over it. The listeners are attached
     * before setDefaultFormValues, so its setText calls run through them while init is still true,
     * and they clear or skip errors instead of showing them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_main_form, container, false)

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

    /**
     * Binds the shared views, both unit forms and the sex selector. It then applies the onlyHeight
     * layout, which handleInputsLoad later reads through the row visibilities, and loads the
     * image.
     */
    private fun initViews(root: View) {
        formInputsMetricView = root.findViewById(R.id.form_metric_inputs)
        formInputsImperialView = root.findViewById(R.id.form_imperial_inputs)
        llInputAgeImperial = root.findViewById(R.id.ll_input_age_imperial)
        llInputAgeMetric = root.findViewById(R.id.ll_input_age_metric)
        llInputWeightImperial = root.findViewById(R.id.ll_input_weight_imperial)
        llInputWeightMetric = root.findViewById(R.id.ll_input_weight_metric)
        tvYourMeasures = root.findViewById(R.id.tv_your_measures)
        sbFitLooseControl = root.findViewById(R.id.sb_fit_loose_control)
        btnFitter = root.findViewById(R.id.btn_fit_controller)
        btnLooser = root.findViewById(R.id.btn_loose_controller)
        tgBtnCmIn = root.findViewById(R.id.toggle_cm_in)
        btnContinue = root.findViewById(R.id.btn_main_continue)
        ivProductImage = root.findViewById(R.id.iv_product_main)

        initMetricInputs(root)
        initImperialInputs(root)

        initSexRadioGroup(root)

        initInputsVisibility()

        initImageView()
    }

    private fun initImageView() {
        // With a null or blank URL the image view keeps the visibility set by the layout.
        if (!imageProductURL.isNullOrBlank()) {
            val glide = Glide.with(this)
            glide.load(imageProductURL).into(ivProductImage)
            ivProductImage.visibility = View.VISIBLE
        }
    }

    private fun initInputsVisibility() {
        // Height-only products hide both weight rows and the measurements link, show the age rows
        // and relabel Continue. Continue then goes to the results, not to the last step.
        if (isOnlyHeight) {
            llInputWeightMetric.visibility = View.GONE
            llInputWeightImperial.visibility = View.GONE
            llInputAgeMetric.visibility = View.VISIBLE
            llInputAgeImperial.visibility = View.VISIBLE
            tvYourMeasures.visibility = View.GONE
            btnContinue.setText(R.string.buttons_recommendme)
        }
    }

    private fun initMetricInputs(root: View) {
        tilHeightMetric = root.findViewById(R.id.til_height_metric)
        tiEtHeightMetric = root.findViewById(R.id.ti_et_height_metric)
        // Select-all on focus means typing replaces the pre-filled number instead of adding to it.
        tiEtHeightMetric.setSelectAllOnFocus(true)

        tilWeightMetric = root.findViewById(R.id.til_weight_metric)
        tiEtWeightMetric = root.findViewById(R.id.ti_et_weight_metric)
        tiEtWeightMetric.setSelectAllOnFocus(true)

        tilAgeMainMetric = root.findViewById(R.id.til_age_main_metric)
        tiEtAgeMainMetric = root.findViewById(R.id.ti_et_age_main_metric)
        tiEtAgeMainMetric.setSelectAllOnFocus(true)
    }

    private fun initImperialInputs(root: View) {
        tilInchesImperial = root.findViewById(R.id.til_inches_main)
        tiEtInchesImperial = root.findViewById(R.id.ti_et_inches_main)
        tiEtInchesImperial.setSelectAllOnFocus(true)

        tilFeetImperial = root.findViewById(R.id.til_feet_main)
        tiEtFeetImperial = root.findViewById(R.id.ti_et_feet_main)
        tiEtFeetImperial.setSelectAllOnFocus(true)

        tilWeightImperial = root.findViewById(R.id.til_weight_imperial)
        tiEtWeightImperial = root.findViewById(R.id.ti_et_weight_imperial)
        tiEtWeightImperial.setSelectAllOnFocus(true)

        tilAgeMainImperial = root.findViewById(R.id.til_age_main_imperial)
        tiEtAgeMainImperial = root.findViewById(R.id.ti_et_age_main_imperial)
        tiEtAgeMainImperial.setSelectAllOnFocus(true)
    }

    /**
     * Each new view resets the selection to the first option and stores it in SharedSexProfile.
     * The first option is male, or adult, which is stored as "male". rg.check runs before the
     * listener is attached, so this first selection does not trigger a data reload.
     */
    private fun initSexRadioGroup(root: View) {
        if (data?.sex == "unisex") {
            root.findViewById<View>(R.id.iSex).visibility = View.VISIBLE
            val rg = root.findViewById<RadioGroup>(R.id.rgSex)
            rg.check(R.id.male)
            selectedSex = "male"
            SharedSexProfile.selectedSex = selectedSex
            // A change switches selectedSex and the profile, then reloads the defaults, values,
            // fields and seek bar for the new choice.
            rg.setOnCheckedChangeListener { _, checkedId ->
                selectedSex = if (checkedId == R.id.male)
                    "male"
                else
                    "female"
                SharedSexProfile.selectedSex = selectedSex
                sexProfile = SharedSexProfile.getProfile(data?.sex)
                updateDataAndViewsOnSexChange()
            }
        } else if (data?.sex == "human") {
            root.findViewById<View>(R.id.iHuman).visibility = View.VISIBLE
            val rg = root.findViewById<RadioGroup>(R.id.rgHuman)
            rg.check(R.id.adult)
            selectedSex = "male"
            SharedSexProfile.selectedSex = selectedSex
            // In "human" mode, adult maps to "male" and the other option maps to "boy".
            rg.setOnCheckedChangeListener { _, checkedId ->
                selectedSex = if (checkedId == R.id.adult)
                    "male"
                else
                    "boy"
                SharedSexProfile.selectedSex = selectedSex
                sexProfile = SharedSexProfile.getProfile(data?.sex)
                updateDataAndViewsOnSexChange()
            }
        } else {
            selectedSex = data?.sex
            SharedSexProfile.selectedSex = data?.sex
        }
        sexProfile = SharedSexProfile.getProfile(data?.sex)
    }

    /**
     * The bar spans 0 to 4, and its start is the subject default fit minus one, e.g. fit 3 gives
     * progress 2. The profile's fit is not used here. The listener and getSaveRecommendRequest use
     * the raw progress.
     */
    private fun initSeekBar() {
        sbFitLooseControl.progress = subjectDataMetric!!.fit - 1
        sbFitLooseControl.max = 4
        sbFitLooseControl.keyProgressIncrement = 1
        setOnChangeSeekBarListener()
    }

    private fun setOnClickListeners() {
        tvYourMeasures.setOnClickListener {
            navigateToYourMeasuresForm()
        }

        // Steps the bar down by one. The change listener disables this button at 0 and the looser
        // button at 4.
        btnFitter.setOnClickListener {
            if (sbFitLooseControl.progress < 0) {
                sbFitLooseControl.progress = 0
            } else {
                sbFitLooseControl.progress = sbFitLooseControl.progress - 1
            }
        }

        btnLooser.setOnClickListener {
            if (sbFitLooseControl.progress > 4) {
                sbFitLooseControl.progress = 4
            } else {
                sbFitLooseControl.progress = sbFitLooseControl.progress + 1
            }
        }

        // Unchecked means metric. isMetric is set before the conversion, and handleInputsLoad
        // rebuilds inputsList so each entry's active flag matches the shown system.
        tgBtnCmIn.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                isMetric = true
                updateInputsAndValuesOnMetricChange()
                formInputsMetricView.visibility = View.VISIBLE
                formInputsImperialView.visibility = View.GONE
            } else {
                isMetric = false
                updateInputsAndValuesOnMetricChange()
                formInputsMetricView.visibility = View.GONE
                formInputsImperialView.visibility = View.VISIBLE
            }

            handleInputsLoad()
        }

        // Validates only the shown system. Imperial feet and inches are left out of the list check
        // and judged together by isImperialHeightValid, because their limit is a combined total.
        // Only after that are the fields saved and the next screen chosen.
        btnContinue.setOnClickListener {
            if (isMetric) {
                val metricInputs = inputsList.filter { it.type == "metric" }
                if (!FormValidationHelpers.isArrayInputsValid(metricInputs, true)) {
                    return@setOnClickListener
                }
            } else {
                val imperialInputs =
                    inputsList.filter { it.type == "imperial" && !it.isImperialHeight }
                if (!FormValidationHelpers.isArrayInputsValid(imperialInputs, true) ||
                    !isImperialHeightValid()
                ) {
                    return@setOnClickListener
                }
            }
            updateSharedProfile()
            if (!isOnlyHeight)
                navigateToLastStepForm()
            else
                navigateToRecommend()
        }
    }

    /**
     * Converts into the system isMetric now names, for height and then for weight.
     */
    private fun updateInputsAndValuesOnMetricChange() {
        if (isMetric) {
            updateHeightInputsAndValues("metric")
            updateInputsAndValues("metric")
        } else {
            updateHeightInputsAndValues("imperial")
            updateInputsAndValues("imperial")
        }
    }

    /**
     * Going to metric uses the stored feet and inches, which the imperial listeners keep current.
     * Going to imperial reads the cm field when it is not blank. The fields show floor values,
     * e.g. 170.7 cm shows "170", while the stored floats keep their fractions.
     */
    private fun updateHeightInputsAndValues(type: String) {
        if (type == "metric") {
            heightTotalInches =
                MetricsConvertHelpers.getTotalInchesFromImperial(HeightImperial(heightFeet, heightInches))
            heightCm = MetricsConvertHelpers.fromFeetInchesToCm(heightFeet, heightInches)
            tiEtHeightMetric.setText(floor(heightCm).toInt().toString())
        } else if (type == "imperial") {
            heightCm = if (tiEtHeightMetric.text.toString().isNotBlank())
                tiEtHeightMetric.text.toString().toFloat()
            else
                heightCm

            heightTotalInches = MetricsConvertHelpers.getTotalInchesFromCm(heightCm)
            // Splits the total inches back into feet and inches. The helper is called once for
            // each part.
            heightFeet = MetricsConvertHelpers.getImperialFromTotalInches(heightTotalInches).ft
            heightInches = MetricsConvertHelpers.getImperialFromTotalInches(heightTotalInches).inX

            tiEtFeetImperial.setText(floor(heightFeet).toInt().toString())
            tiEtInchesImperial.setText(floor(heightInches).toInt().toString())
        }
    }

    /**
     * The field that was shown is read as a float, and MetricsConvertHelpers.getDecimalPart of the
     * stored value is added to it before conversion. This restores any fraction the floored
     * display dropped. The metric branch adds the helper result as it is; the imperial branch adds
     * its absolute value. The result is then converted and shown floored in the other field.
     */
    private fun updateInputsAndValues(type: String) {
        if (type == "metric") {
            weightLbs = if (tiEtWeightImperial.text.toString().isNotBlank()) {
                val decimal = MetricsConvertHelpers.getDecimalPart(weightLbs)
                tiEtWeightImperial.text.toString().toFloat() + decimal
            } else {
                weightLbs
            }
            weightKg = MetricsConvertHelpers.fromPoundsToKgs(weightLbs)
            tiEtWeightMetric.setText(floor(weightKg).toInt().toString())
        } else if (type == "imperial") {
            weightKg = if (tiEtWeightMetric.text.toString().isNotBlank()) {
                val decimal = MetricsConvertHelpers.getDecimalPart(weightKg)
                tiEtWeightMetric.text.toString().toFloat() + abs(decimal)
            } else {
                weightKg
            }

            weightLbs = MetricsConvertHelpers.fromKgToPounds(weightKg)
            tiEtWeightImperial.setText(floor(weightLbs).toInt().toString())
        }
    }

    /**
     * Both handlers run before the result is combined, so both fields always get their error state
     * refreshed. While init is true this never returns false.
     */
    private fun isImperialHeightValid(): Boolean {
        val currentFeet = tiEtFeetImperial.text.toString()
        val currentInches = tiEtInchesImperial.text.toString()
        val isFeetInvalid = manageHeightFeetErrorMessage(currentFeet)
        val isInchesInvalid = manageHeightInchesErrorMessage(currentInches)
        return !isFeetInvalid && !isInchesInvalid
    }

    /**
     * Only one listener is kept, so calling this again from initSeekBar replaces the earlier one.
     * Each change updates both buttons and writes the raw progress into the profile's fit.
     */
    private fun setOnChangeSeekBarListener() {
        sbFitLooseControl.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    btnFitter.isEnabled = progress > 0
                    btnLooser.isEnabled = progress < 4
                    sexProfile?.fit = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            }
        )
    }

    /**
     * The feet and inches entries have skipListener set. They get their own watchers in
     * setImperialHeightInputsListeners, which combine both fields.
     */
    private fun initInputsListeners() {
        for (input in inputsList) {
            if (!input.skipListener) {
                setOnChangeTextListeners(input.container!!, input.input!!, input.max, input.min)
            }
        }
    }

    /**
     * Called from onCreateView and after every unit toggle. The weight and age entries carry their
     * row's current visibility, so the onlyHeight visibility must already be applied when this
     * runs.
     */
    private fun handleInputsLoad() {
        // Replaces the entries with seven, one per input, so views of an earlier load are not
        // validated. The active flag marks the system currently shown. For feet and inches only
        // the ft or inX part of each limit applies.
        inputsList.clear()
        inputsList.add(
            InputShape(
                tilHeightMetric,
                tiEtHeightMetric,
                limitsMetric.height.max,
                limitsMetric.height.min,
                "metric",
                isMetric
            )
        )

        inputsList.add(
            InputShape(
                tilFeetImperial,
                tiEtFeetImperial,
                limitsImperial.height.max.ft,
                limitsImperial.height.min.ft,
                "imperial",
                !isMetric,
                isImperialHeight = true,
                skipListener = true
            )
        )

        inputsList.add(
            InputShape(
                tilInchesImperial,
                tiEtInchesImperial,
                limitsImperial.height.max.inX,
                limitsImperial.height.min.inX,
                "imperial",
                !isMetric,
                isImperialHeight = true,
                skipListener = true
            )
        )

        inputsList.add(
            InputShape(
                tilWeightMetric,
                tiEtWeightMetric,
                limitsMetric.weight.max,
                limitsMetric.weight.min,
                "metric",
                isMetric,
                llInputWeightMetric.visibility
            )
        )

        inputsList.add(
            InputShape(
                tilWeightImperial,
                tiEtWeightImperial,
                limitsImperial.weight.max,
                limitsImperial.weight.min,
                "imperial",
                !isMetric,
                llInputWeightImperial.visibility
            )
        )

        inputsList.add(
            InputShape(
                tilAgeMainMetric,
                tiEtAgeMainMetric,
                limitsMetric.age.max,
                limitsMetric.age.min,
                "metric",
                isMetric,
                llInputAgeMetric.visibility
            )
        )

        inputsList.add(
            InputShape(
                tilAgeMainImperial,
                tiEtAgeMainImperial,
                limitsImperial.age.max,
                limitsImperial.age.min,
                "imperial",
                !isMetric,
                llInputAgeImperial.visibility
            )
        )
    }

    /**
     * Height in cm is rounded while the other fields are floored, e.g. 170.6 shows "171" but 72.9
     * kg shows "72". Ages come from the subject defaults, not from the age value. This runs again
     * on sex change, when init is false, so its text changes can show errors.
     */
    private fun setDefaultFormValues() {
        tiEtHeightMetric.setText(heightCm.roundToInt().toString())
        tiEtFeetImperial.setText(floor(heightFeet).toInt().toString())
        tiEtInchesImperial.setText(floor(heightInches).toInt().toString())
        tiEtWeightMetric.setText(floor(weightKg).toInt().toString())
        tiEtWeightImperial.setText(floor(weightLbs).toInt().toString())
        tiEtAgeMainMetric.setText(subjectDataMetric!!.age.toString())
        tiEtAgeMainImperial.setText(subjectDataImperial!!.age.toString())
    }

    /**
     * Each height field gets three watchers in this order: one that checks the error on each
     * change, one that remembers the fractional part before an edit, and one that rebuilds the
     * stored value after it. The local int and fraction variables are shared only by the closures
     * of their own field.
     */
    private fun setImperialHeightInputsListeners() {
        var intPartFt = 0
        var decPartFt = 0F
        tiEtFeetImperial.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                manageHeightFeetErrorMessage(s.toString())
            }

            override fun afterTextChanged(editable: Editable?) {
            }

        })
        // keep the fractional part of the stored value while the integer part is edited
        tiEtFeetImperial.doBeforeTextChanged { text, _, _, _ ->
            if (text.toString().toIntOrNull() != null) {
                // The text is parsed as an integer only when it holds a whole number.
                intPartFt = text.toString().toInt()
                decPartFt = MetricsConvertHelpers.getDecimalPart(heightFeet)
            }
        }
        tiEtFeetImperial.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // A field that parses as a whole number gives heightFeet that number plus the fraction
            // saved before the edit, e.g. "6" gives 6 + decPartFt.
            override fun afterTextChanged(editable: Editable?) {
                // A field that holds no whole number leaves heightFeet unchanged.
                manageHeightFeetErrorMessage(editable.toString())
                if (editable.toString().toIntOrNull() != null) {
                    intPartFt = editable.toString().toInt()
                    heightFeet = intPartFt + decPartFt
                }
            }

        })


        // Mirrors the feet watchers for inches, and keeps heightInches in step with the field.
        var intPartIn = 0
        var decPartIn = 0F
        tiEtInchesImperial.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                manageHeightInchesErrorMessage(s.toString())
            }

            override fun afterTextChanged(editable: Editable?) {
            }

        })
        // keep the fractional part of the stored value while the integer part is edited
        tiEtInchesImperial.doBeforeTextChanged { text, _, _, _ ->
            if (text.toString().toIntOrNull() != null) {
                intPartIn = text.toString().toInt()
                decPartIn = MetricsConvertHelpers.getDecimalPart(heightInches)
            }
        }
        tiEtInchesImperial.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                manageHeightInchesErrorMessage(editable.toString())
                if (editable.toString().toIntOrNull() != null) {
                    intPartIn = editable.toString().toInt()
                    heightInches = intPartIn + decPartIn
                }
            }

        })

        // Leaving a field re-runs the combined check, so an error also appears for a field the
        // user never typed into.
        tiEtFeetImperial.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) manageHeightFeetErrorMessage((view as TextInputEditText).text.toString())
        }

        tiEtInchesImperial.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) manageHeightInchesErrorMessage((view as TextInputEditText).text.toString())
        }
    }

    /**
     * Rebuilds the total from both fields first, then checks the inches text, the total against
     * the limits and the 11-inch cap. An invalid entry puts the same range message on both fields,
     * e.g. "4 ft. 6 in. - 7 ft. 0 in.". It returns true only then. While init is true an invalid
     * entry leaves the errors untouched and returns false. A valid entry clears both fields.
     */
    private fun manageHeightInchesErrorMessage(currentInches: String): Boolean {
        setCurrentInches(tiEtFeetImperial.text.toString(), currentInches)
        // The whole-number check comes first so toInt is never called on other text. More than
        // 11 inches is rejected even when the total height is in range.
        if (currentInches.toIntOrNull() == null ||
            currentInchesHeight < minInchesHeight ||
            currentInchesHeight > maxInchesHeight ||
            currentInches.toInt() > 11
        ) {
            if (!init) {
                val currentMessage =
                    "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - ${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in."
                setInputError(tilInchesImperial, currentMessage)
                setInputError(tilFeetImperial, currentMessage)
                return true
            }
        } else {
            setInputError(tilInchesImperial, "")
            setInputError(tilFeetImperial, "")
        }
        return false
    }

    /**
     * The feet counterpart of the inches check. It has no per-field cap, so "5" with "13" inches
     * passes here if 73 is within the limits.
     */
    private fun manageHeightFeetErrorMessage(currentFeet: String): Boolean {
        setCurrentInches(currentFeet, tiEtInchesImperial.text.toString())
        if (currentFeet.toIntOrNull() == null ||
            currentInchesHeight < minInchesHeight ||
            currentInchesHeight > maxInchesHeight
        ) {
            if (!init) {
                val currentMessage =
                    "${limitsImperial.height.min.ft.roundToInt()} ft. ${limitsImperial.height.min.inX.roundToInt()} in. - ${limitsImperial.height.max.ft.roundToInt()} ft. ${limitsImperial.height.max.inX.roundToInt()} in."
                setInputError(tilFeetImperial, currentMessage)
                setInputError(tilInchesImperial, currentMessage)
                return true
            }
        } else {
            setInputError(tilFeetImperial, "")
            setInputError(tilInchesImperial, "")
        }
        return false
    }

    private fun setCurrentInches(currentFeet: String, currentInches: String) {
        // If either field holds no whole number the previous total is kept, e.g. "5" and "7"
        // give 67.
        if (currentFeet.toIntOrNull() != null && currentInches.toIntOrNull() != null)
            currentInchesHeight = ((currentFeet.toInt() * 12) + currentInches.toInt())
    }

    /**
     * The three handlers share min and max. The live handler only clears an error once the value
     * is valid. The after-change and focus-loss handlers also show the rounded range. Only whole
     * numbers are accepted, so "72.5" is treated as invalid. The same handlers serve every system,
     * because limits are fixed per entry.
     */
    private fun setOnChangeTextListeners(
        container: TextInputLayout,
        input: TextInputEditText,
        max: Float,
        min: Float
    ) {
        // Clearing on each keystroke removes a stale message as soon as the text becomes valid.
        input.doOnTextChanged { text, _, _, _ ->
            val currentValue = text.toString()
            if (currentValue.toIntOrNull() != null &&
                currentValue.toInt().toFloat() >= min &&
                currentValue.toInt().toFloat() <= max
            ) {
                setInputError(container, "")
            }
        }

        input.doAfterTextChanged { editable ->
            val currentValue = editable.toString()
            // The whole-number check short-circuits before toInt. Out-of-range values show the
            // range, e.g. "40 - 150".
            if (currentValue.toIntOrNull() == null ||
                currentValue.toInt().toFloat() < min ||
                currentValue.toInt().toFloat() > max
            ) {
                if (!init)
                    setInputError(
                        container,
                        min.roundToInt().toString() + " - " + max.roundToInt()
                    )
            } else {
                setInputError(container, "")
            }
        }

        // This replaces any earlier focus listener on the field, and shows an error if the user
        // leaves an invalid field.
        input.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val currentValue = (view as TextInputEditText).text.toString()
                if (currentValue.toIntOrNull() == null ||
                    currentValue.toInt().toFloat() < min ||
                    currentValue.toInt().toFloat() > max
                ) {
                    if (!init)
                        setInputError(
                            container,
                            min.roundToInt().toString() + " - " + max.roundToInt()
                        )
                } else {
                    setInputError(container, "")
                }
            }
        }
    }

    /**
     * An empty message is used throughout this code to clear the error.
     */
    internal fun setInputError(container: TextInputLayout, msg: String) {
        container.error = msg
    }

    /**
     * Does nothing when there is no product or the data lists no measurements. It needs user and
     * selectedSex to be non-null. The transaction is added to the back stack, so Back returns to
     * this form.
     */
    private fun navigateToYourMeasuresForm() {
        if (product.isNullOrEmpty()) return
        data?.let { popupData ->
            if (!popupData.measurements.isNullOrEmpty()) {
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.fragment_container, YourMeasuresFormFragment.newInstance(
                            product!!,
                            user!!,
                            popupData,
                            selectedSex!!
                        )
                    )
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Builds the request after updateSharedProfile has run, then slides to the last step.
     * selectedSex is passed as it is and may be null.
     */
    private fun navigateToLastStepForm() {
        val saveBody = getSaveRecommendRequest()

        requireActivity().supportFragmentManager
            .beginTransaction().setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            .replace(
                R.id.fragment_container, LastStepFormFragment.newInstance(
                    product!!,
                    data!!,
                    saveBody,
                    false,
                    selectedSex
                )
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The height-only path goes straight to the results with the same request.
     */
    private fun navigateToRecommend() {
        val saveBody = getSaveRecommendRequest()
        requireActivity().supportFragmentManager
            .beginTransaction().setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            .replace(
                R.id.fragment_container,
                ResultsFragment.newInstance(product!!, saveBody, data!!)
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The sex falls back to data.sex when none is selected. Fit is the raw progress from 0 to 4.
     * Stored values are sent when they are positive, and the field text is parsed otherwise. Age
     * is always parsed from the shown field, which Continue has already validated.
     */
    private fun getSaveRecommendRequest(): SaveRecommendRequest {
        val saveRecommendRequest = SaveRecommendRequest()
        saveRecommendRequest.sk = data?.sk
        saveRecommendRequest.ck = data?.ck
        saveRecommendRequest.sex = selectedSex ?: data?.sex
        saveRecommendRequest.user = user
        saveRecommendRequest.fit = sbFitLooseControl.progress
        saveRecommendRequest.w = "basic"

        if (isMetric) {
            saveRecommendRequest.age = tiEtAgeMainMetric.text.toString().toInt()
            saveRecommendRequest.weight =
                (if (weightKg > 0) weightKg.toString() else tiEtWeightMetric.text.toString().toFloat().toString())
            saveRecommendRequest.height =
                (if (heightCm > 0) heightCm.toString() else tiEtHeightMetric.text.toString().toFloat().toString())
            saveRecommendRequest.metricSystem = "metric"
            saveRecommendRequest.massSystem = "metric"
        } else {
            saveRecommendRequest.age = tiEtAgeMainImperial.text.toString().toInt()
            saveRecommendRequest.weight =
                (if (weightLbs > 0) weightLbs.toString() else tiEtWeightImperial.text.toString().toFloat().toString())
            // Recomputed from the stored parts so it matches the latest edits, e.g. 5 ft and 7.5
            // in send "67.5".
            heightTotalInches = heightFeet * 12 + heightInches
            saveRecommendRequest.height =
                (if (heightTotalInches > 0) heightTotalInches.toString()
                else (tiEtFeetImperial.text.toString().toFloat() * 12) +
                        tiEtInchesImperial.text.toString().toFloat()).toString()
            saveRecommendRequest.metricSystem = "imperial"
            saveRecommendRequest.massSystem = "imperial"
        }

        return saveRecommendRequest
    }

    /**
     * Needs data.data.dataMetric, data.data.dataImperial and data.sex to be non-null, or it
     * throws. The chosen subject data also depends on selectedSex.
     */
    private fun updateSubjectData() {
        subjectDataMetric = DataExtractionUtils.getSubjectDataBySex(
            data?.data?.dataMetric!!,
            data?.sex!!,
            selectedSex
        )
        subjectDataImperial = DataExtractionUtils.getSubjectDataBySex(
            data?.data?.dataImperial!!,
            data?.sex!!,
            selectedSex
        )
    }

    /**
     * The radio listener has already switched sexProfile. This step loads the new defaults, takes
     * the values from the new profile or those defaults, writes them back, then refreshes the
     * fields and the seek bar.
     */
    private fun updateDataAndViewsOnSexChange() {
        updateSubjectData()
        initMeasuresValues()
        setDefaultFormValues()
        initSeekBar()
    }

    /**
     * The PopupData is stored as Gson JSON under the same keys that onCreate reads back.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            product: String,
            user: String,
            data: PopupData
        ) =
            MainFormFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_DATA", Gson().toJson(data))
                    putString("ARG_PRODUCT", product)
                    putString("ARG_USER", user)
                }

            }
    }
}
