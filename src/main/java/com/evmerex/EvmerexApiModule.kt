/*
 * Exposes one promise-based method, confirm, to React Native JavaScript. It builds a
 * ConfirmRequest from a JS map and sends it through EvmerexApi.confirm. Work starts in a scope
 * bound to the main dispatcher and moves to the IO dispatcher for building and sending the
 * request. The promise is then settled back on the main dispatcher: it resolves with an empty
 * string when the call succeeds, and it is rejected otherwise.
 */
package com.evmerex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.evmerex.sizebutton.EvmerexApi
import com.evmerex.sizequeryandroid.SizeQueryException
import com.evmerex.sizequeryandroid.model.ConfirmRequest
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvmerexApiModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The application context, not the activity, is what EvmerexApi.confirm receives.
     */
    val appCtx = reactContext.applicationContext
    /**
     * With SupervisorJob, one failing launch does not cancel the scope or other confirm calls.
     * Main.immediate starts the body at once when already on the main thread.
     */
    val EvmerexScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String = "EvmerexApiModule"

    /** Helper to convert a ReadableArray of strings to List<String>. Returns null if null or empty. */
    fun toList(array: ReadableArray?): List<String>? {
        if (array == null || array.size() == 0) return null
        val out = ArrayList<String>()
        // A null element becomes an empty string, so the list keeps the array's length.
        for (i in 0 until array.size()) out.add(array.getString(i) ?: "")
        return out
    }

    @ReactMethod
    fun confirm(map: ReadableMap, promise: Promise) {
        EvmerexScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // order_id, product_ids and sizes fall back to empty values, and the other
                    // list fields stay null. For example, sizes [] gives toList null, which
                    // becomes emptyList(), while variation_ids [] stays null.
                    val request = ConfirmRequest(
                        order_id = map.getString("order_id") ?: "",
                        product_ids = toList(map.getArray("product_ids")) ?: emptyList(),
                        variation_ids = toList(map.getArray("variation_ids")),
                        sizes = toList(map.getArray("sizes")) ?: emptyList(),
                        sizes_system = toList(map.getArray("sizes_system")),
                        currency = map.getString("currency"),
                        prices_vat = toList(map.getArray("prices_vat")),
                        prices_no_vat = toList(map.getArray("prices_no_vat")),
                        total_vat = map.getString("total_vat"),
                        total_no_vat = map.getString("total_no_vat"),
                        shipping_cost = map.getString("shipping_cost")
                    )

                    val errors = EvmerexApi.confirm(
                        context = appCtx,
                        request = request,
                    )
                    // A refused order may also come back as field errors in a success answer.
                    val refused = errors?.let { Gson().toJsonTree(it).asJsonObject }
                    // A null errors value throws nothing. Each value in the serialised errors is
                    // read as a JSON array: {"a":[]} passes, while {"a":["x"]} throws with that
                    // JSON as the message.
                    if (refused != null && refused.entrySet().any { it.value.asJsonArray.size() > 0 }) {
                        throw SizeQueryException(refused.toString())
                    }
                }
                // This runs only after withContext returns without throwing, back on the main
                // dispatcher.
                promise.resolve("")
            } catch (e: Exception) {
                // Any exception from reading the map or from confirm, or a refused order, rejects
                // the promise with code "confirm error" instead of escaping the scope.
                promise.reject("confirm error", e)
            }
        }
    }
}
