package com.evmerex.sizebutton

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import com.evmerex.sizebutton.ui.FormActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Idles the main looper, where Volley and the coroutines deliver, until [done] holds. */
fun waitUntil(what: String, seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts FormActivity with the extras EvmerexButton puts in its intent. */
fun startForm(product: String, user: String = "tester", logo: Int = R.drawable.logo_evmerex_v1): ActivityController<FormActivity> =
    Robolectric.buildActivity(FormActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FormActivity::class.java)
            .putExtra("PRODUCT_DATA_KEY", product)
            .putExtra("USER_RES_ID_KEY", user)
            .putExtra("LOGO_RES_ID_KEY", logo as java.io.Serializable)
    ).setup()

/** The fragment shown in the form's container. */
fun FormActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

/** Waits until the form shows a fragment of type [T] and returns it. */
inline fun <reified T : Fragment> FormActivity.awaitShown(): T {
    waitUntil(T::class.java.simpleName) { shown() is T }
    return shown() as T
}

/** Runs the stub sizing server of stubs/ around the tests of a class and empties the app's caches. */
abstract class StubServerTest {
    @org.junit.Before
    fun emptyCaches() {
        val cache = com.evmerex.sizebutton.cache.SizeCache.getInstance(RuntimeEnvironment.getApplication())
        cache.cacheDisplay.clear()
        cache.cacheRecommend.clear()
        com.evmerex.sizebutton.model.SharedSexProfile.clearValues()
        stub.received.clear()
    }

    companion object {
        lateinit var stub: sizingstub.SizingStubServer

        @JvmStatic
        @org.junit.BeforeClass
        fun startStub() {
            stub = sizingstub.SizingStubServer.start()
        }

        @JvmStatic
        @org.junit.AfterClass
        fun stopStub() = stub.close()
    }
}

/** The view of id [id] in the fragment's view. */
fun <V : android.view.View> Fragment.view(id: Int): V = requireView().findViewById(id)

/** Sets the text of the input of id [id] in the fragment's view. */
fun Fragment.type(id: Int, text: String) {
    view<android.widget.TextView>(id).text = text
}

/** The text of the input of id [id] in the fragment's view. */
fun Fragment.text(id: Int): String = view<android.widget.TextView>(id).text.toString()

/** The body of the last request the stub got at [path]. */
fun StubServerTest.lastSent(path: String) = StubServerTest.stub.received.last { it.path.endsWith(path) }.body

/** Runs [block] and returns what the main thread's coroutines threw uncaught meanwhile (a crash on a device). */
fun uncaught(block: () -> Unit): List<Throwable> {
    val thrown = mutableListOf<Throwable>()
    val thread = Thread.currentThread()
    val before = thread.uncaughtExceptionHandler
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> thrown += e }
    try { block() } finally { thread.uncaughtExceptionHandler = before }
    return thrown
}
