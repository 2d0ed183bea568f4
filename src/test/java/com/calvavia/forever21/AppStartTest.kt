/*
 * Launches MainActivity under Robolectric and checks everything up to the point where React Native
 * needs native code. It covers the splash dialog's theme and text, the delegate wrapper and main
 * component name, the root view's module and the host's three packages. React's context is then
 * built on another thread, where loading Hermes fails. The test captures that crash through the
 * default uncaught-exception handler and asserts that it is the expected UnsatisfiedLinkError.
 */
package com.calvavia.forever21

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.evmerex.EvmerexPackage
import com.evmerex.sizebutton.waitUntil
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.shell.MainReactPackage
import expo.modules.ReactActivityDelegateWrapper
import java.util.concurrent.ConcurrentHashMap
import org.devio.rn.splashscreen.SplashScreenReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity with the app's own Application, as far as React Native's native engine lets it go. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashDelegateRootViewAndPackages() {
        val crashes = ConcurrentHashMap<String, Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Recording each crash by thread name keeps the background failure from ending the run,
        // and lets the test wait for it and inspect it. The finally block restores the previous
        // handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> crashes[t.name] = e }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Idling the main looper runs posted work, such as showing the splash, before it is
            // inspected.
            shadowOf(Looper.getMainLooper()).idle()

            val splash = ShadowDialog.getLatestDialog()
            assertTrue(splash.isShowing)
            assertEquals(R.style.SplashScreenTheme, (splash.context as ContextThemeWrapper).themeResId)
            assertEquals("Calvavia", splash.findViewById<TextView>(R.id.launch_text).text.toString())

            // mDelegate is private in ReactActivity, so it is read through reflection.
            val delegate = ReactActivity::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }
                .get(activity) as ReactActivityDelegate
            assertTrue(delegate is ReactActivityDelegateWrapper)
            assertEquals("calvavia", delegate.mainComponentName)
            assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
            val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
            assertEquals("calvavia", root.jsModuleName)

            val packages = (activity.application as MainApplication).reactNativeHost.reactInstanceManager.packages.map { it.javaClass }
            assertTrue(packages.containsAll(listOf(MainReactPackage::class.java, SplashScreenReactPackage::class.java, EvmerexPackage::class.java)))

            // React Native's thread stops at its JavaScript engine: native code a JVM can't load.
            waitUntil("React Native's thread") { crashes.isNotEmpty() }
            // The crash must come from the create_react_context thread, with HermesExecutor at the
            // top of its stack. That shows isHermesEnabled took effect and that nothing failed
            // earlier.
            val crash = crashes["create_react_context"]
            assertTrue("$crash", crash is UnsatisfiedLinkError)
            assertEquals("com.facebook.hermes.reactexecutor.HermesExecutor", crash!!.stackTrace[0].className)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
