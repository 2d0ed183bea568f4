/*
 * Rewrites space-separated size labels so that the part after the whole size becomes one Unicode
 * character: code point 8532 for sizes in getTwoThirdSizes and 8531 for any other size. Both
 * public methods share that lookup and differ only in which word holds the size and which words
 * they keep.
 */
package com.evmerex.sizebutton.utils

object ShoeStringHelper {

    private const val DELIMITER_BLANK_SPACE = " "

    private fun getTwoThirdSizes(): Array<Int> {
        return arrayOf(36, 40, 44, 48, 52, 54, 55)
    }

    fun formatUnicodeCharsList(list: ArrayList<ArrayList<*>>): List<String> {
        return list.map {
            var title = it[0] as String
            val splitStrings = title.split(DELIMITER_BLANK_SPACE)
            if (splitStrings.size > 1) {
                // Only the first word is kept, and a non-numeric first word throws
                // NumberFormatException; for example "44 abc" becomes "44 " followed by code point
                // 8532.
                val firstWord = splitStrings[0].toInt()
                val unicodeChar =
                        if (getTwoThirdSizes().contains(firstWord)) {
                            String(Character.toChars(8532))
                        } else {
                            String(Character.toChars(8531))
                        }
                title = "${splitStrings[0]}${DELIMITER_BLANK_SPACE}${unicodeChar}"
                title
            } else {
                title
            }
        }
    }

    fun formatShoeResultString(result: String, ignoreCountrySystem: Boolean): String {
        var resultHolder = result
        val splitStrings = result.split(DELIMITER_BLANK_SPACE)

        // The string needs at least three words, and the second word is the size: "EU 45 abc"
        // gives "EU 45 " plus 8531, or "45 " plus 8531 when ignoreCountrySystem is set. Shorter
        // strings come back unchanged.
        if (splitStrings.size > 2) {
            val firstWord = splitStrings[1].toInt()
            val unicodeChar =
                    if (getTwoThirdSizes().contains(firstWord)) {
                        String(Character.toChars(8532))
                    } else {
                        String(Character.toChars(8531))
                    }
            resultHolder =
                    if (ignoreCountrySystem) {
                        "${splitStrings[1]}${DELIMITER_BLANK_SPACE}${unicodeChar}"
                    } else {
                        "${splitStrings[0]}${DELIMITER_BLANK_SPACE}${splitStrings[1]}${DELIMITER_BLANK_SPACE}${unicodeChar}"
                    }
        }
        return resultHolder
    }
}
