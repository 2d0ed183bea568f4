/*
 * Converts heights, lengths and weights between metric and imperial units using 2.54 cm per inch
 * and 0.45359237 kg per pound. Heights pass through a total-inches value between feet-and-inches
 * and centimetres.
 */
package com.evmerex.sizebutton.utils

import com.evmerex.sizequeryandroid.model.HeightImperial
import kotlin.math.floor

object MetricsConvertHelpers {

    private const val CM_PER_INCH = 2.54F
    private const val KG_PER_POUND = 0.45359237F

    fun getTotalInchesFromImperial(height: HeightImperial): Float = height.ft * 12 + height.inX

    /**
     * 5 ft 10 in gives 70 in, then 177.8 cm.
     */
    fun fromFeetInchesToCm(feet: Float, inches: Float): Float = (feet * 12 + inches) * CM_PER_INCH

    fun getTotalInchesFromCm(cm: Float): Float = cm / CM_PER_INCH

    /**
     * 74 inches gives floor(74 / 12) = 6 feet and 74 - 72 = 2 inches; 70.5 gives 5 ft 10.5 in.
     */
    fun getImperialFromTotalInches(totalInches: Float): HeightImperial {
        val feet = floor(totalInches / 12)
        return HeightImperial(feet, totalInches - feet * 12)
    }

    /** The part after the point, with the value's sign: 5.75 gives 0.75. */
    fun getDecimalPart(value: Float): Float = value - value.toInt()

    /**
     * 10 lb gives about 4.536 kg; fromKgToPounds divides by the same constant, so the two are
     * inverse.
     */
    fun fromPoundsToKgs(pounds: Float): Float = pounds * KG_PER_POUND

    fun fromKgToPounds(kg: Float): Float = kg / KG_PER_POUND

    fun fromInchesToCm(inches: Float): Float = inches * CM_PER_INCH
}
