/*
 * Holds the optional imperial and metric payloads read from the JSON keys "imperial" and "metric".
 */
package com.evmerex.sizequeryandroid.model

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("imperial") val dataImperial: DataImperial?,
        @SerializedName("metric") val dataMetric: DataMetric?
)
