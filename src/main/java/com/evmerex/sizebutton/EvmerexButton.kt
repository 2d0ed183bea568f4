/*
 * Provides a button that offers a size recommendation for one product. A host calls initialize
 * with a configuration, and the button then sets its visibility from the shared SizeCache or, if
 * nothing is cached, from a SizeQuery display request run on a main-thread coroutine. A click
 * opens FormActivity with the product, logo and user as extras. While attached to a window, it
 * takes RecommendSizeEvent from the default EventBus and, for its own product, shows the size,
 * tells the listener and caches the size.
 */
package com.evmerex.sizebutton

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.evmerex.sizebutton.cache.SizeCache
import com.evmerex.sizebutton.events.RecommendSizeEvent
import com.evmerex.sizebutton.listeners.EvmerexButtonListenerAdapter
import com.evmerex.sizebutton.model.EvmerexButtonConfiguration
import com.evmerex.sizebutton.ui.FormActivity
import com.evmerex.sizequeryandroid.SizeQuery
import com.evmerex.sizequeryandroid.SizeQueryException
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EvmerexButton : AppCompatButton, CoroutineScope {

    /**
     * Launched work runs on the main dispatcher, so fetchDisplayButton can set visibility right
     * after the suspending query; the getter reads job only when called, so declaring job below it
     * works.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val job: Job = Job()


    private var productId: String? = null
    private var logoResId: Int? = null
    private var iconResId: Int? = null
    private var user: String? = null
    private val ctx: Context
    private var listener: EvmerexButtonListenerAdapter? = null

    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        this.ctx = ctx
        // No configuration exists yet, so iconResId is null and the default icon is set;
        // updateConfiguration calls this again when an icon is given.
        initializeIcon()
        initializeText(attrs)
        initializeAppearance(attrs)
        initializeId(attrs)
        addOnClickListener()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerEvents()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unRegisterEvents()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RecommendSizeEvent?) {
        // Events for other products are ignored, so the text, the listener and the cache change
        // only for this button's product.
        if (event?.productId.equals(productId)) {
            text = event?.response?.evmerexSize
            listener?.onRecommendedSize(event?.productId, event?.response)
            // Caching the size lets a later initialize show it at once, with no display query.
            SizeCache.getInstance(ctx).cacheRecommend.put(productId!!, event?.response?.evmerexSize!!)
        }
    }

    private fun initializeIcon() {
        val drawable = if (iconResId != null) {
            resources.getDrawable(iconResId!!, null)
        } else {
            resources.getDrawable(R.drawable.ic_evmerex_button, null)
        }
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    private fun initializeText(attrs: AttributeSet?) {
        // The one-argument constructor passes null attrs, so every attribute check here and below
        // falls through to its default.
        val text = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "text")
        if (text == null) {
            this.text = resources.getString(R.string.buttons_recommendme)
        }
    }

    private fun initializeAppearance(attrs: AttributeSet?) {
        includeFontPadding = true
        // Starts hidden until initialize or the display query decides to show it.
        visibility = View.INVISIBLE
        compoundDrawablePadding = 20

        val textColor = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor")
        if (textColor == null) {
            setTextColor(ContextCompat.getColor(ctx, R.color.text_color_selector))
        }

        val background = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "background")
        if (background == null) {
            setBackgroundColor(Color.TRANSPARENT)
        }

        val allCaps = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "textAllCaps")
        if (allCaps == null) {
            setSupportAllCaps(false)
        }
    }

    private fun addOnClickListener() {
        // Clicks do nothing until initialize has supplied a product ID.
        this.setOnClickListener { if (productId != null) startFormActivity()}
    }

    private fun initializeId(attrs: AttributeSet?) {
        val id = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
        if (id == null) {
            this.id = View.generateViewId()
        }
    }

    private fun startFormActivity() {
        val intent = Intent(ctx, FormActivity::class.java)
        if(productId != null) {
            intent.putExtra("PRODUCT_DATA_KEY", productId)
        }

        if(logoResId != null) {
            // The cast selects the Serializable overload of putExtra, so the logo ID is stored as
            // a Serializable extra, not an int extra.
            intent.putExtra("LOGO_RES_ID_KEY", logoResId as Serializable)
        }

        if(user != null) {
            intent.putExtra("USER_RES_ID_KEY", user)
        }
        ctx.startActivity(intent)
    }

    private fun registerEvents() {
        // Paired with detachment, so the bus holds this view only while it is attached.
        EventBus.getDefault().register(this)
    }


    private fun unRegisterEvents() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Overwrites all four fields, nulls included, so a later configuration without a user clears
     * it; the icon is reloaded only when one is given.
     */
    private fun updateConfiguration(configuration: EvmerexButtonConfiguration) {
        this.productId = configuration.productId
        this.logoResId = configuration.logoResId
        this.iconResId = configuration.iconResId
        this.user = configuration.user

        if(iconResId != null) {
            initializeIcon()
        }
    }

    private fun fetchDisplayButton() {
        // Without both a product and a user, no query runs and the button keeps its current
        // visibility.
        if(productId != null && user != null) {
            launch {
                val sizeCache = SizeCache.getInstance(ctx)
                try {
                    val sizeQuery = SizeQuery(context = ctx, user = user!!)
                    val displayButtonResponse = sizeQuery.displayButton(productId!!)
                    sizeCache.cacheDisplay.put(productId!!, displayButtonResponse.show!!)
                    // The sk from the first successful response is kept; later responses leave it
                    // unchanged.
                    if (sizeCache.cacheSK.isEmpty()) {
                        sizeCache.cacheSK = displayButtonResponse.sk!!
                    }
                    // Only this exact value shows the button; any other value hides it while
                    // keeping its layout space.
                    if (displayButtonResponse.show == "show_product_app") {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.INVISIBLE
                    }
                } catch (e: SizeQueryException) {
                    // Remember the failure so the button is not queried again
                    sizeCache.cacheDisplay.put(productId!!, "show_product_error")
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * The checks run in order: a non-empty cached recommendation is shown as text; a cached
     * show_product_app makes the button visible; any other non-empty cached value makes it GONE
     * with no new query; only with nothing cached does the query run. For example, after a failed
     * query stored show_product_error, the next initialize hides the button without a request.
     */
    fun initialize(configuration: EvmerexButtonConfiguration) {

        updateConfiguration(configuration)

        val cacheRecommendValue = SizeCache.getInstance(ctx).cacheRecommend[productId]
        if (cacheRecommendValue != null && cacheRecommendValue.isNotEmpty()) {
            this.text = cacheRecommendValue
            this.visibility = View.VISIBLE
            return
        }
        val cacheDisplayShow = SizeCache.getInstance(ctx).cacheDisplay[productId]
        if (cacheDisplayShow != null && cacheDisplayShow.isNotEmpty() && cacheDisplayShow == "show_product_app") {
            this.visibility = View.VISIBLE
            return
        }
        if (cacheDisplayShow != null && cacheDisplayShow.isNotEmpty()) {
            this.visibility = View.GONE
            return
        }
        fetchDisplayButton()

    }

    /**
     * The listener gets onRecommendedSize with the product ID and response for each matching
     * event.
     */
    fun setOnSizeListener(listener: EvmerexButtonListenerAdapter) {
        this.listener = listener
    }
}
