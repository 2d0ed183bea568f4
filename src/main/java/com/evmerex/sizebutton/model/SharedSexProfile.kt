/*
 * Holds one process-wide profile per subject kind plus the chosen sex. clearValues resets them all
 * together, and getProfile picks one of them for a product.
 */
package com.evmerex.sizebutton.model

object SharedSexProfile {

    var selectedSex: String? = null

    var profileMale = ProfileMale()
    var profileFemale = ProfileFemale()
    var profileBoy: ProfileBoy = ProfileBoy()
    var profileStandar = ProfileStandar()

    /**
     * New objects are assigned rather than fields cleared, so any profile reference taken earlier
     * keeps its old values.
     */
    fun clearValues() {
        selectedSex = null

        profileBoy = ProfileBoy()
        profileMale = ProfileMale()
        profileFemale = ProfileFemale()

        profileStandar = ProfileStandar()
    }

    /** Picks the profile matching the product's sex and the selected sex */
    fun getProfile(sex: String?): Profile {
        // Example: a unisex product with selectedSex null or "female" gives profileFemale. A human
        // product gives profileMale for "male", otherwise profileBoy. Any other sex, null
        // included, gives profileStandar.
        return if (sex == "unisex") {
            if (selectedSex == "male") profileMale else profileFemale
        } else if (sex == "human") {
            if (selectedSex == "male") profileMale else profileBoy
        } else {
            profileStandar
        }
    }

}
