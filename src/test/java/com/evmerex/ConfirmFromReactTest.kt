/*
 * Calls confirm on the EvmerexApiModule built by the app's package, passing Java maps as
 * JavaScript would, against the stub server. A Promise proxy records the first resolve or reject
 * with its arguments, and waitUntil idles the main looper until that happens. A complete order is
 * checked by the request it sends. An order without an id must reject without any request, and a
 * refused product must reject after one.
 */
package com.evmerex

import com.calvavia.forever21.appPackage
import com.calvavia.forever21.proxy
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.waitUntil
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** confirm(map, promise) on the module from the app's React package, as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class ConfirmFromReactTest : StubServerTest() {

    @Test
    fun orderReachesTheServerAndSettlesThePromise() {
        // single() also asserts that the package creates exactly one native module.
        val module = appPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
            .single() as EvmerexApiModule
        fun confirm(vararg order: Any): List<Any?> {
            var settled: List<Any?>? = null
            // The proxy returns null for every call and records the method's name and arguments;
            // settled stays null until the module settles the promise.
            module.confirm(JavaOnlyMap.of(*order), proxy(Promise::class.java) { m, a -> settled = listOf(m.name, *a); null })
            waitUntil("the promise") { settled != null }
            return settled!!
        }

        // JavaOnlyMap.of takes alternating keys and values; success is resolve with an empty
        // string.
        assertEquals(listOf("resolve", ""), confirm("order_id", "A-1", "product_ids", JavaOnlyArray.of("DRESS_F"),
            "sizes", JavaOnlyArray.of("M"), "currency", "EUR", "prices_vat", JavaOnlyArray.of("39.90"), "total_vat", "39.90"))
        val sent = stub.received.single()
        assertEquals("/api/v2/event/confirm", sent.path)
        assertEquals(listOf("A-1", "EUR"), listOf("order_id", "currency").map { sent.body.get(it).asString })
        // ref, language and sk are not in the map, so the module adds them itself; ref is the
        // application's package name.
        assertEquals(RuntimeEnvironment.getApplication().packageName, sent.body.get("ref").asString)
        assertTrue(sent.body.get("language").asString.isNotEmpty() && sent.body.has("sk"))

        val noOrderId = confirm("product_ids", JavaOnlyArray.of("DRESS_F"), "sizes", JavaOnlyArray.of("M"))
        // take(2) ignores any further arguments reject is given. The unchanged count of 1 proves
        // no request was sent.
        assertEquals(listOf("reject", "confirm error"), noOrderId.take(2))
        assertEquals(1, stub.received.size)
        val refused = confirm("order_id", "A-2", "product_ids", JavaOnlyArray.of("NO_SUCH"), "sizes", JavaOnlyArray.of("M"))
        assertEquals(listOf("reject", "confirm error"), refused.take(2))
        assertEquals(2, stub.received.size)
    }
}
