/*
 * Configures the app's React Native host: JavaScript entry module "index", three packages
 * including EvmerexPackage, Hermes as engine, the old architecture and no developer support.
 * onCreate initializes SoLoader once the base Application is set up, before any React instance
 * loads native libraries.
 */
package com.calvavia.forever21

import android.app.Application
import com.evmerex.EvmerexPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import org.devio.rn.splashscreen.SplashScreenReactPackage

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), SplashScreenReactPackage(), EvmerexPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = false
      override val isHermesEnabled: Boolean = true
    }

  override fun onCreate() {
    super.onCreate()
    // TestMainApplication sets SoLoader's test mode before calling this, because init throws under
    // a plain JVM otherwise.
    SoLoader.init(this, /* native exopackage */ false)
  }
}
