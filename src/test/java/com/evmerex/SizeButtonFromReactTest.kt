/*
 * Creates size buttons through the view manager of the app's package, with props as React Native
 * passes them, against the stub server. It checks visibility, text, color and size per product and
 * user. A recording context captures calls to JavaScript, so a posted RecommendSizeEvent can be
 * traced to the receiveEvent sent for the button's tag. Answers kept in SizeCache's display cache
 * let a later button for DRESS_F show without a new display-button request.
 */
package com.evmerex

import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.calvavia.forever21.ShadowArguments
import com.calvavia.forever21.appPackage
import com.calvavia.forever21.recordingContext
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.cache.SizeCache
import com.evmerex.sizebutton.events.RecommendSizeEvent
import com.evmerex.sizebutton.waitUntil
import com.evmerex.sizequeryandroid.model.SaveRecommendResponse
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Size buttons made and updated as React Native does, through the app's React package. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge.Arguments"])
class SizeButtonFromReactTest : StubServerTest() {

    @Test
    fun showsPerProductOnceAndSendsTheSizeToJavaScript() {
        val toJs = mutableListOf<List<Any?>>()
        val reactContext = recordingContext(toJs)
        val manager = appPackage().createViewManagers(reactContext).single() as EvmerexButtonManager
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val themed = ThemedReactContext(reactContext, activity)
        // Each button gets its own React tag, and its props are applied as a diff map, as React
        // Native's UI manager does.
        fun button(tag: Int, vararg props: Any) = manager.createView(tag, themed, null, null, null)
            .also { manager.updateProperties(it, ReactStylesDiffMap(JavaOnlyMap.of(*props))) }
        // The product ids of the display-button requests the stub received.
        fun asked() = stub.received.filter { it.path.endsWith("display-button") }.map { it.body.get("product").asString }

        val noUser = button(1, "productId", "DRESS_F", "title", "Size?")
        val dress = button(2, "productId", "DRESS_F", "user", "ana", "title", "Size?", "titleColor", Color.RED.toDouble(), "fontSize", "18")
        val hidden = button(3, "productId", "HIDDEN_P", "user", "ana")
        activity.setContentView(dress)
        // cacheDisplay holds one entry per answered product, so a size of 2 means DRESS_F and
        // HIDDEN_P are both answered.
        waitUntil("both answers") { SizeCache.getInstance(activity).cacheDisplay.size == 2 }
        assertEquals(listOf("DRESS_F", "HIDDEN_P"), asked().sorted())
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), listOf(dress, hidden, noUser).map { it.visibility })
        // noUser was given the title "Size?" but keeps the default text, so without a user the
        // title prop does not show.
        assertEquals(listOf("Size?", "Recommend me a size"), listOf(dress, noUser).map { it.text.toString() })
        assertEquals(Color.RED, dress.currentTextColor)
        assertEquals(18f, dress.textSize)
        // A null fontSize keeps the last size instead of resetting it.
        manager.updateProperties(dress, ReactStylesDiffMap(JavaOnlyMap.of("fontSize", null)))
        assertEquals(18f, dress.textSize)

        val again = button(4, "productId", "DRESS_F", "user", "ana")
        assertEquals(View.VISIBLE, again.visibility)
        // Still two requests: the cached DRESS_F answer serves the fourth button.
        assertEquals(2, asked().size)

        // Goes through EventBus's default bus. Only tag 2, the button set as the activity's
        // content, reports the size to JavaScript.
        EventBus.getDefault().post(RecommendSizeEvent().apply {
            productId = "DRESS_F"
            response = SaveRecommendResponse("ok", "MATCH", "M", "EU 38", "EU", "Your size", null)
        })
        waitUntil("the size") { dress.text == "M" }
        // receiveEvent carries the view tag, the event name and a map holding only sizeCountry,
        // taken from evmerexSizeCountry ("EU 38").
        assertEquals(listOf(listOf("receiveEvent", 2, "recommendedSize", JavaOnlyMap.of("sizeCountry", "EU 38"))), toJs)
    }
}
