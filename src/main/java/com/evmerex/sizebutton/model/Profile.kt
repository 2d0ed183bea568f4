/*
 * Mutable measurements and type selections for one subject, all nullable, with separate metric and
 * imperial fields. The class is open so that subject-specific profile classes can be returned as a
 * Profile.
 */
package com.evmerex.sizebutton.model

import com.evmerex.sizequeryandroid.model.HeightImperial

open class Profile {

    var chest_type: Int? = null
    var fit: Int? = null
    var hips_type: Int? = null
    var waist_type: Int? = null
    var age: Int? = null
    var chestMet: Float? = null
    var chestImp: Float? = null
    var waistMet: Float? = null
    var waistImp: Float? = null
    var hipsMet: Float? = null
    var hipsImp: Float? = null
    var weightMet: Float? = null
    var weightImp: Float? = null
    var metricHeight: Float? = null
    var imperialHeight: HeightImperial? = null
}
