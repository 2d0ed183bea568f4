/*
 * Backs the native "EvmerexButton" view for React Native. Each created button gets an empty
 * EvmerexButtonData entry in buttons. The @ReactProp setters write incoming props into that entry,
 * and after each update transaction the entry is turned into an EvmerexButtonConfiguration that
 * initializes the button. Recommended sizes go back to JavaScript as the bubbling
 * "recommendedSize" event, received as onRecommendedSize. Dropping a view removes its entry.
 */
package com.evmerex

import android.util.TypedValue
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.evmerex.sizebutton.EvmerexButton
import com.evmerex.sizebutton.listeners.EvmerexButtonListenerAdapter
import com.evmerex.sizebutton.model.EvmerexButtonConfiguration
import com.evmerex.sizequeryandroid.model.SaveRecommendResponse

@Suppress("unused")
class EvmerexButtonManager(reactContext: ReactApplicationContext) :
    SimpleViewManager<EvmerexButton>() {

    companion object {
        private const val TAG = "EvmerexButtonManager"
        private const val REACT_CLASS = "EvmerexButton"
    }

    private val mCallerContext: ReactApplicationContext = reactContext

    /**
     * Keyed by view instance. The setters use ?., so props for a button with no entry are ignored.
     */
    private val buttons: MutableMap<EvmerexButton, EvmerexButtonData> =
        mutableMapOf<EvmerexButton, EvmerexButtonData>()

    /**
     * Maps the native event name sent in receiveEvent to the JS prop onRecommendedSize; both names
     * must match.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> =
        mapOf(
            "recommendedSize" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onRecommendedSize"
                ),
            ),
        )

    override fun createViewInstance(reactContext: ThemedReactContext): EvmerexButton {
        val btnEvmerex = EvmerexButton(reactContext).apply {
            setOnSizeListener(object : EvmerexButtonListenerAdapter {

                override fun onRecommendedSize(productId: String?, data: SaveRecommendResponse?) {
                    // The event carries only sizeCountry, which is null when data is null.
                    val event = Arguments.createMap().apply {
                        putString("sizeCountry", data?.evmerexSizeCountry)
                    }

                    // id is the button's view id, which React uses as the event's target.
                    reactContext
                        .getJSModule(RCTEventEmitter::class.java).receiveEvent(
                            id,
                            "recommendedSize",
                            event
                        )
                }
            })
        }
        // The entry must exist before the prop setters run, or they write nothing.
        buttons[btnEvmerex] = EvmerexButtonData()

        return btnEvmerex
    }

    override fun getName(): String = REACT_CLASS

    /** A button that React Native drops is no longer kept here. */
    override fun onDropViewInstance(btnEvmerex: EvmerexButton) {
        super.onDropViewInstance(btnEvmerex)
        buttons.remove(btnEvmerex)
    }

    /**
     * Runs once after a batch of props is set, so the configuration sees all of them together.
     */
    override fun onAfterUpdateTransaction(btnEvmerex: EvmerexButton) {
        super.onAfterUpdateTransaction(btnEvmerex)

        buttons[btnEvmerex]?.let { data ->
            data.apply evmerexApply@{
                // This return leaves onAfterUpdateTransaction itself: without both productId and
                // user, nothing is initialized and title, color and size are not applied either.
                val _productId = productId ?: return
                val _user = user ?: return

                val config = EvmerexButtonConfiguration().apply {
                    this.productId = _productId
                    this.user = _user

                    // getIdentifier gives 0 for an unknown name. Unlike the icon, the logo stores
                    // that 0.
                    this@evmerexApply.logoResName?.let { _logoResName ->
                        this.logoResId = mCallerContext.resources.getIdentifier(
                            _logoResName, "drawable", mCallerContext.packageName
                        )
                    }
                    this@evmerexApply.iconResName?.let { _iconResName ->
                        // A name that no drawable has keeps the default icon.
                        this.iconResId = mCallerContext.resources.getIdentifier(
                            _iconResName, "drawable", mCallerContext.packageName
                        ).takeIf { it != 0 }
                    }
                }

                // Every update transaction that has both ids initializes the button again,
                // including one that only changes the title.
                btnEvmerex.initialize(config)

                title?.let { btnEvmerex.text = it }

                titleColor?.let { btnEvmerex.setTextColor(it) }

                // The size is in raw pixels, not sp, so "14" means 14 px.
                fontSize?.let { btnEvmerex.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            }
        }
    }

    @ReactProp(name = "productId")
    fun setProductId(btnEvmerex: EvmerexButton, productId: String?) {
        buttons[btnEvmerex]?.productId = productId
    }

    @ReactProp(name = "user")
    fun setUser(btnEvmerex: EvmerexButton, user: String?) {
        buttons[btnEvmerex]?.user = user
    }

    @ReactProp(name = "logoResName")
    fun setLogoResName(btnEvmerex: EvmerexButton, logoResName: String?) {
        buttons[btnEvmerex]?.logoResName = logoResName
    }

    @ReactProp(name = "iconResName")
    fun setIconResName(btnEvmerex: EvmerexButton, iconResName: String?) {
        buttons[btnEvmerex]?.iconResName = iconResName
    }

    @ReactProp(name = "title")
    fun setTitle(btnEvmerex: EvmerexButton, title: String?) {
        buttons[btnEvmerex]?.title = title
    }

    @ReactProp(name = "titleColor")
    fun setTitleColor(btnEvmerex: EvmerexButton, titleColor: Int?) {
        buttons[btnEvmerex]?.titleColor = titleColor
    }

    @ReactProp(name = "fontSize")
    fun setFontSize(btnEvmerex: EvmerexButton, fontSize: String?) {
        // A numeric string such as "14" or "14.5", because toFloat parses it; null when JS removes
        // the prop.
        buttons[btnEvmerex]?.fontSize = fontSize?.toFloat()
    }
}
