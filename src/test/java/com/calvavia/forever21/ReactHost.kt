package com.calvavia.forever21

import com.evmerex.EvmerexPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.SoLoader
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/* The host's part of React Native that a JVM can't run (native loader, bridge, JavaScript engine), and no more. */

/** Robolectric uses it for every test ("Test" + the manifest's class); SoLoader.init throws here without test mode. */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

/** Java maps for Arguments.createMap(): @Config(shadows = [ShadowArguments::class],
 *  instrumentedPackages = ["com.facebook.react.bridge.Arguments"]). */
@Implements(Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** A Proxy of [type]: [answer] decides; otherwise interfaces get nested proxies, primitives 0/false. */
@Suppress("UNCHECKED_CAST")
fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
        answer(m, args ?: emptyArray()) ?: when {
            m.returnType == Void.TYPE -> null
            m.returnType.isPrimitive -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0)
            m.returnType.isInterface -> proxy(m.returnType)
            else -> null
        }
    } as T

/** The app's React package from its host's list (getPackages is protected). */
fun appPackage(): EvmerexPackage =
    (ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        .invoke((RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost) as List<*>)
        .filterIsInstance<EvmerexPackage>().single()

/** A React context whose bridge records the calls JavaScript would get, as [name, args...]. Its proxy
 *  initializes ReactBridge: a ReactInstanceManager built later in that sandbox would call native code. */
fun recordingContext(calls: MutableList<List<Any?>>): ReactApplicationContext =
    ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
        initializeWithInstance(proxy(CatalystInstance::class.java) { m, a ->
            if (m.name == "getJSModule") proxy(a[0] as Class<*>) { jm, ja -> calls += listOf(jm.name, *ja); null } else null
        })
    }
