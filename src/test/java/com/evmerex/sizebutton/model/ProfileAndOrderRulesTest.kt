/*
 * Checks two model rules on their own. SharedSexProfile.getProfile picks one of its stored profile
 * objects from a product's sex together with the currently selected sex. Constructing a
 * ConfirmRequest throws a distinct exception when the order id, the product ids or the sizes are
 * missing.
 */
package com.evmerex.sizebutton.model

import com.evmerex.sizequeryandroid.model.ConfirmRequest
import com.evmerex.sizequeryandroid.model.MissingOrderId
import com.evmerex.sizequeryandroid.model.MissingProductIds
import com.evmerex.sizequeryandroid.model.MissingSizes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** Which stored profile a product's sex selects, and what an order must hold. */
class ProfileAndOrderRulesTest {

    /**
     * selectedSex is set on the shared SharedSexProfile object, so it is reset after every test to
     * keep one test's choice out of the next.
     */
    @After
    fun clear() = SharedSexProfile.clearValues()

    @Test
    fun profileFollowsProductSexAndSelection() {
        // For a "unisex" or "human" product the selected sex decides the profile, while a product
        // of fixed sex "male" gets profileStandar even while "male" is selected.
        SharedSexProfile.selectedSex = "male"
        assertSame(SharedSexProfile.profileMale, SharedSexProfile.getProfile("unisex"))
        assertSame(SharedSexProfile.profileMale, SharedSexProfile.getProfile("human"))
        assertSame(SharedSexProfile.profileStandar, SharedSexProfile.getProfile("male"))
        SharedSexProfile.selectedSex = "female"
        assertSame(SharedSexProfile.profileFemale, SharedSexProfile.getProfile("unisex"))
        SharedSexProfile.selectedSex = "boy"
        assertSame(SharedSexProfile.profileBoy, SharedSexProfile.getProfile("human"))
    }

    @Test
    fun orderNeedsIdProductsAndSizes() {
        // currency is optional, since the failing calls below leave it out; an empty id or an
        // empty list fails at construction.
        val order = ConfirmRequest(order_id = "A1", product_ids = listOf("P"), sizes = listOf("M"), currency = "EUR")
        assertEquals(listOf("P"), order.product_ids)
        assertEquals("EUR", order.currency)
        assertThrows(MissingOrderId::class.java) { ConfirmRequest(order_id = "", product_ids = listOf("P"), sizes = listOf("M")) }
        assertThrows(MissingProductIds::class.java) { ConfirmRequest(order_id = "A1", product_ids = emptyList(), sizes = listOf("M")) }
        assertThrows(MissingSizes::class.java) { ConfirmRequest(order_id = "A1", product_ids = listOf("P"), sizes = emptyList()) }
    }
}
