package com.calvavia.forever21

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
  /**
   * Runs at construction, so the splash is requested before onCreate or any other lifecycle
   * callback of this activity.
   */
  init {
    SplashScreen.show(this, R.style.SplashScreenTheme)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "calvavia"

  /**
   * Returns the instance of the [ReactActivityDelegate]: the default delegate wrapped by
   * [ReactActivityDelegateWrapper] so Expo modules can hook into the activity.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The inner delegate renders with Fabric only when the new-architecture entry point reports it
    // as enabled.
    return ReactActivityDelegateWrapper(
      this, false, DefaultReactActivityDelegate(
        this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled
      ))
  }
}
