/*
 * Keeps two in-memory string maps for display and recommendation data, plus one string value that
 * is loaded from private shared preferences when the object is built and written back on every
 * assignment. The private constructor is reached only through the companion holder.
 */
package com.evmerex.sizebutton.cache

import android.content.Context
import android.content.SharedPreferences

class SizeCache private constructor(context : Context) {

    companion object : SingletonHolder<SizeCache, Context>(::SizeCache)

    private val PREFS_NAME = "com.evmerex.sharedpreferences"
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val cacheDisplay = HashMap<String,String>()
    val cacheRecommend = HashMap<String,String>()

    /** Persisted to shared preferences on every assignment */
    var cacheSK : String = ""
        set(value) {
            field = value
            prefs.edit().putString("sk", field).apply()
        }

    init {
        // This goes through the setter, so the value just read is written back to preferences. A
        // missing key gives the empty string.
        cacheSK = prefs.getString("sk", "") ?: ""
    }

}
