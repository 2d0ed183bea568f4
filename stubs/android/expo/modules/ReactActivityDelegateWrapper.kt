/*
 * Stand-in for Expo's ReactActivityDelegateWrapper. Expo's module runtime is host code that no
 * Maven package serves; this plain stand-in only lets MainActivity run: it is a working
 * ReactActivityDelegate for the wrapped delegate's component, with no Expo modules to hook in.
 */
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    private val isNewArchitectureEnabled: Boolean,
    delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

    override fun isFabricEnabled(): Boolean = isNewArchitectureEnabled
}
