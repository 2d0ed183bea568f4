/*
 * A ViewModel that posts JSON bodies to a sizing API through one Volley queue and turns the JSON
 * replies into model objects with Gson. Each public suspend method builds a field map, switches
 * into a shared IO-backed coroutine scope, and calls baseGetObject, which suspends until a Volley
 * listener resumes it with the reply text and an error flag. A set flag becomes a
 * SizeQueryException carrying the error text. Request objects become map entries through
 * serializeToMap, and call-specific keys are written after them.
 */
package com.evmerex.sizequeryandroid

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evmerex.sizebutton.cache.SizeCache
import com.evmerex.sizebutton.utils.LocaleUtils
import com.evmerex.sizequeryandroid.model.ConfirmRequest
import com.evmerex.sizequeryandroid.model.ConfirmResponseErrors
import com.evmerex.sizequeryandroid.model.DisplayButtonResponse
import com.evmerex.sizequeryandroid.model.HeightImperial
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.SaveRecommendRequest
import com.evmerex.sizequeryandroid.model.SaveRecommendResponse
import com.evmerex.sizequeryandroid.model.ShoeBrandRequest
import com.evmerex.sizequeryandroid.model.ShowBrandResponse
import io.sentry.android.core.SentryLogcatAdapter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class SizeQuery(private val context: Context,
                private val user : String = "AnonymousUser",
                private val baseDir : String = "sizing.example/api/v1",
                private val scheme : String = "https",
                private val confirmUrl : String = "https://sizing.example/api/v2/event/confirm"
    ) : ViewModel() {
    /**
     * The Job ties every withContext block below to this scope, so cancelling it in onCleared
     * cancels calls that are still waiting on a reply.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    private val queue = Volley.newRequestQueue(context)

    /** Once cleared, the queue's threads stop and any call still running is cancelled. */
    override fun onCleared() {
        scope.cancel()
        queue.stop()
    }

    /**
     * Sends user, product, app package name, current language and the cached sk value, then parses
     * the reply as PopupData.
     */
    suspend fun openPopup(product: String): PopupData {
        val cacheSK =
            SizeCache.getInstance(context).cacheSK
        val fields =
            mutableMapOf<String, Any>("user" to user,
                "product" to product,
                "ref" to context.applicationContext.packageName,
                "language" to LocaleUtils.getCurrentLanguage(),
                "sk" to cacheSK)
        val url = "$scheme://$baseDir/open-popup"
        return withContext(scope.coroutineContext) {
            val res = baseGetObject(Request.Method.POST, url, fields)
            // A true second value means the Volley error listener ran; first then holds "SizeQuery
            // Error" plus the Volley message, not a server body.
            if (res.second){
                throw SizeQueryException(res.first)
            }
            Log.d(::openPopup.name, res.first)
            try {
                Gson().fromJson(res.first, PopupData::class.java)
            }
            catch (e: Exception){
                SentryLogcatAdapter.e(TAG, "To json exception ${e.message}")
                throw SizeQueryException(e.message.toString())
            }
        }
    }

    /**
     * Same fields and handling as openPopup, but against the display-button endpoint and parsed as
     * DisplayButtonResponse.
     */
    suspend fun displayButton(product: String): DisplayButtonResponse{
        val cacheSK =
            SizeCache.getInstance(context).cacheSK
        val fields =
            mutableMapOf<String, Any>("user" to user,
                "product" to product,
                "ref" to context.applicationContext.packageName,
                "language" to LocaleUtils.getCurrentLanguage(),
                "sk" to cacheSK)
        val url = "$scheme://$baseDir/display-button"
        return withContext(scope.coroutineContext){
            val res = baseGetObject(Request.Method.POST, url, fields)
            if (res.second){
                throw SizeQueryException(res.first)
            }
            Log.d(::displayButton.name, res.first)
            try {
                Gson().fromJson(res.first, DisplayButtonResponse::class.java)
            }
            catch (e: Exception){
                SentryLogcatAdapter.e(TAG, "To json exception ${e.message}")
                throw SizeQueryException(e.message.toString())
            }
        }
    }

    /**
     * Request fields go in first, so the product, ref, language and sk written after them replace
     * any keys of the same name; no user field is added.
     */
    suspend fun saveRecommend(product: String, request: SaveRecommendRequest): SaveRecommendResponse{
        val cacheSK =
            SizeCache.getInstance(context).cacheSK
        val fields = mutableMapOf<String, Any>()
        fields.putAll(request.serializeToMap())
        fields["product"] = product
        fields["ref"] = context.applicationContext.packageName
        fields["language"] = LocaleUtils.getCurrentLanguage()
        fields["sk"] = cacheSK
        // Imperial heights (in inches) are sent split into feet and inches
        if (request.metricSystem.equals("imperial") && request.height != null){
            val height  = request.height?.toFloat()!!
            // For a height of 70 this gives ft = floor(70/12) = 5.0 and inches = 70 % 12 = 10.0,
            // which replaces the plain height from the request map.
            val ft = floor(height/12)
            val inches = height % 12
            fields["height"] = HeightImperial(ft, inches)
        }
        val url = "$scheme://$baseDir/save-recommend"
        return withContext(scope.coroutineContext){
            val res = baseGetObject(Request.Method.POST, url, fields)
            if (res.second){
                throw SizeQueryException(res.first)
            }
            Log.d(::saveRecommend.name, res.first)
            // Unlike openPopup, a Gson parse failure here is not wrapped and reaches the caller as
            // Gson's own exception.
            Gson().fromJson(res.first, SaveRecommendResponse::class.java)
        }
    }

    /**
     * Sends no language or sk, and always asks for at most 12 brands through the fixed limit
     * field.
     */
    suspend fun shoeBrand(product: String, request: ShoeBrandRequest): ShowBrandResponse {
        val fields = mutableMapOf<String, Any>()
        fields.putAll(request.serializeToMap())
        fields["product"] = product
        fields["ref"] = context.applicationContext.packageName
        fields["limit"] = 12
        val url = "$scheme://$baseDir/shoe-brand"
        return withContext(scope.coroutineContext){
            val res = baseGetObject(Request.Method.POST, url, fields)
            if (res.second){
                throw SizeQueryException(res.first)
            }
            Log.d(::shoeBrand.name, res.first)
            Gson().fromJson(res.first, ShowBrandResponse::class.java)
        }
    }

    /**
     * Posts to confirmUrl directly rather than to a URL built from scheme and baseDir.
     */
    suspend fun confirm(request: ConfirmRequest): ConfirmResponseErrors{
        val cacheSK =
            SizeCache.getInstance(context).cacheSK
        val fields = mutableMapOf<String, Any>()
        fields.putAll(request.serializeToMap())
        fields["ref"] = context.applicationContext.packageName
        fields["language"] = LocaleUtils.getCurrentLanguage()
        fields["sk"] = cacheSK
        return withContext(scope.coroutineContext){
            val res = baseGetObject(Request.Method.POST, confirmUrl, fields)
            if (res.second){
                throw SizeQueryException(res.first)
            }
            Log.d(::confirm.name, res.first)
            Gson().fromJson(res.first, ConfirmResponseErrors::class.java)
        }
    }

    /**
     * suspendCoroutine hands the continuation to the Volley request; the coroutine resumes when
     * the success or error listener runs. Network errors never throw here; they come back as a
     * pair with a true flag.
     */
    private suspend fun baseGetObject(method: Int, url: String, parameters: Map<String, Any>): Pair<String, Boolean> {
        return suspendCoroutine {
            queue.add(this.getStringRequest(method, url, parameters, it))
        }
    }

    private fun getStringRequest(method: Int, url: String, parameters: Map<String, Any>, cont: Continuation<Pair<String, Boolean>>): StringRequest {
        return object : StringRequest(method, url, {
            cont.resumeWith(Result.success(Pair(it, false)))
        }, {
            // The server body is decoded only for the Sentry log; the text passed back to the
            // caller holds just the Volley message.
            val errorStr =  "${it.message} ${it.networkResponse?.data?.decodeToString() ?: ""}"
            SentryLogcatAdapter.e(TAG, errorStr)
            cont.resumeWith(Result.success(Pair("SizeQuery Error ${it.message}", true)))
        })
        {
            // Volley reads the body through this override, so the parameter map is serialized to
            // JSON only when the request is sent.
            override fun getBody(): ByteArray {
                return try {
                    Gson().toJson(parameters).encodeToByteArray()
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "To json exception ${e.message}")
                    throw SizeQueryException("To json exception ${e.message}")
                }
            }

            // These headers replace the default ones, so every request declares and accepts JSON.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["content-type"] = "application/json"
                headers["Accept"] = "application/json"
                return headers
            }

            // The body is decoded with the charset named in the response headers, re-encoded with
            // that same charset, then decoded as UTF-8. When the headers name no charset, Volley
            // falls back to ISO-8859-1, which maps bytes one to one, so that round trip returns
            // the original bytes and a UTF-8 body still decodes correctly.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                val charsetStr = HttpHeaderParser.parseCharset(response.headers)
                val charset = Charset.forName(charsetStr)
                return try {
                    val jsonString = String(response.data, charset).toByteArray(charset)
                    Response.success(String(jsonString, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                }
            }
        }
    }

    /**
     * Copies an object into another type by writing it to JSON and reading it back, so fields are
     * matched by their JSON names. The type must be reified so that the TypeToken keeps O at run
     * time.
     */
    inline fun <I: Any, reified O: Any> I.convert(): O{
        val json = Gson().toJson(this)
        return Gson().fromJson(json, object: TypeToken<O>(){}.type)
    }

    /**
     * Gson reads numbers into a Map<String, Any> as Double, so an Int field of 12 comes back as
     * 12.0.
     */
    fun <T: Any> T.serializeToMap(): Map<String, Any> {
        val json = Gson().toJson(this)
        return Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
    }

    companion object {
        /**
         * Used as the log tag for every Sentry logcat error in this class.
         */
        private const val TAG = "SizeQuery"
    }
}
