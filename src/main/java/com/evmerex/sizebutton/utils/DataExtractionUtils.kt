package com.evmerex.sizebutton.utils

import com.evmerex.sizequeryandroid.model.DataImperial
import com.evmerex.sizequeryandroid.model.DataMetric
import com.evmerex.sizequeryandroid.model.SubjectData
import com.evmerex.sizequeryandroid.model.SubjectDataImperial

object DataExtractionUtils {

    /**
     * The subject whose defaults apply: a unisex product's selected sex ("male" unless "female"
     * is selected), a human product's ("male" unless "boy" is selected), else the product's sex.
     */
    private fun subjectSex(sex: String, selectedSex: String?): String = when (sex) {
        "unisex" -> if (selectedSex == "female") "female" else "male"
        "human" -> if (selectedSex == "boy") "boy" else "male"
        else -> sex
    }

    private fun <T> bySex(sex: String, selectedSex: String?, male: T?, female: T?, boy: T?): T? =
        when (subjectSex(sex, selectedSex)) {
            "male" -> male
            "female" -> female
            "boy" -> boy
            else -> null
        }

    fun getSubjectDataBySex(data: DataMetric, sex: String, selectedSex: String?): SubjectData? =
        bySex(sex, selectedSex, data.male, data.female, data.boy)

    fun getSubjectDataBySex(data: DataImperial, sex: String, selectedSex: String?): SubjectDataImperial? =
        bySex(sex, selectedSex, data.male, data.female, data.boy)

    /**
     * True once the text is a whole number with at least the digits of min and not below it, so
     * a range check of the text can't fail on a number still being typed.
     */
    fun validMinimumNumberLength(text: String, min: Float): Boolean {
        val value = text.toIntOrNull() ?: return false
        return text.length >= min.toInt().toString().length && value >= min
    }
}
