/*
 * Checks the two shoe routes against the stub server. By brand, ShoesFormFragment lists favourites
 * and searches brands as the user types, ShoesSizeSelectFragment offers regions and a size grid,
 * and a size opens ResultsFragment. By foot, ShoesMeasuresFragment offers foot lengths in cm or
 * in, and ShoesImageSelectorFragment a foot type, before the results. A third test builds the size
 * screen directly to see which region the popup's shoeSystem checks and which size value is sent.
 * The private helpers read the grid adapters and move the main looper's clock so the search delay
 * can be timed.
 */
package com.evmerex.sizebutton.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Checkable
import android.widget.EditText
import android.widget.GridView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.StubServerTest
import com.evmerex.sizebutton.awaitShown
import com.evmerex.sizebutton.lastSent
import com.evmerex.sizebutton.shown
import com.evmerex.sizebutton.events.RecommendSizeEvent
import com.evmerex.sizebutton.startForm
import com.evmerex.sizebutton.ui.adapters.ShoeFavsAdapter
import com.evmerex.sizebutton.ui.adapters.ShoeSizesAdapter
import com.evmerex.sizebutton.ui.fragments.ResultsFragment
import com.evmerex.sizebutton.ui.fragments.ShoesFormFragment
import com.evmerex.sizebutton.ui.fragments.ShoesImageSelectorFragment
import com.evmerex.sizebutton.ui.fragments.ShoesMeasuresFragment
import com.evmerex.sizebutton.ui.fragments.ShoesSizeSelectFragment
import com.evmerex.sizebutton.waitUntil
import com.evmerex.sizequeryandroid.SizeQuery
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5 and 6: a shoe size by brand (search, brand, region, size) and by foot length and type. */
@RunWith(RobolectricTestRunner::class)
class ShoesFormTest : StubServerTest() {

    private val favourites = listOf("Stridewell", "Trailfox", "Pacemark")
    private fun GridView.brands() = (adapter as ShoeFavsAdapter).shoeList.map { it.text }
    private fun GridView.sizes() = (adapter as ShoeSizesAdapter).sizesList
    /**
     * Fires the item click for position i with the child at index i, which matches position i only
     * while the grid shows its first row.
     */
    private fun GridView.click(i: Int) = performItemClick(getChildAt(i), i, 0)
    /**
     * idleFor advances the main looper's clock by ms and runs every task that falls due by then.
     */
    private fun rest(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun sent() = lastSent("save-recommend")

    @Test
    fun brandSearchSizeResultsAndFinish() {
        val form = startForm("RUN_SHOES").get()
        val shoes = form.awaitShown<ShoesFormFragment>()
        val grid = shoes.requireView().findViewById<GridView>(R.id.gv_shoe_favs)
        assertEquals(favourites, grid.brands())
        val thumbs = favourites.map { "/thumbs/${it.lowercase()}.png" }
        // Each favourite's thumbnail is fetched from a lowercased path.
        waitUntil("the thumbnails") { stub.received.map { it.path }.containsAll(thumbs) }

        val search = shoes.requireView().findViewById<EditText>(R.id.etSearch)
        // Of the edits "r", "ra" and "ra ", only one search reaches the stub, with q "ra", as the
        // assert below shows.
        search.setText("r")
        search.setText("ra")
        rest(299)
        search.setText("ra ")
        rest(300)
        waitUntil("the matched brands") { grid.brands() == listOf("Trailfox", "Umbra Sport") }
        // With the requester swapped for a SizeQuery on another baseDir, the "trail" search still
        // reaches the stub, but the grid falls back to the favourites.
        shoes.requester = SizeQuery(form, baseDir = "sizing.example/api/v0")
        search.setText("trail")
        rest(300)
        waitUntil("the favourites back") { grid.brands() == favourites }
        val searches = stub.received.filter { it.path.endsWith("shoe-brand") }.map { it.body }
        assertEquals(listOf("ra", "trail"), searches.map { it.get("q").asString })
        // The search also sends the sex, which is "male" for this product.
        assertEquals("male", searches[0].get("sex").asString)

        grid.click(0)
        val select = form.awaitShown<ShoesSizeSelectFragment>().requireView()
        assertEquals("Stridewell", select.findViewById<TextView>(R.id.tv_brand_text).text.toString())
        val regions = select.findViewById<RadioGroup>(R.id.rg_size_region)
        val buttons = (0 until regions.childCount).map { regions.getChildAt(it) as RadioButton }
        assertEquals(listOf("EU", "US", "UK"), buttons.map { it.text.toString() })
        assertTrue(buttons[0].isChecked)
        val sizes = select.findViewById<GridView>(R.id.gv_shoe_sizes)
        // The region buttons swap the size list: US runs from "6" to "14", and going back to EU
        // restores the list that is searched below.
        assertEquals(listOf("36", "36 \u2154", "37 \u2153"), sizes.sizes().take(3))
        buttons[1].performClick()
        assertEquals(listOf("6", "14"), listOf(sizes.sizes().first(), sizes.sizes().last()))
        buttons[0].performClick()
        sizes.click(sizes.sizes().indexOf("40 \u2154"))

        val results = form.awaitShown<ResultsFragment>().requireView()
        val size = results.findViewById<TextView>(R.id.tvRecommendSizeInfo)
        waitUntil("the size") { size.visibility == View.VISIBLE }
        assertEquals("40.5", sent().get("shoe_size").asString)
        assertEquals(1, sent().get("shoe_brand").asInt)
        assertEquals("tester", sent().get("user").asString)
        assertEquals("EU 40 \u2154", size.text.toString())
        val events = mutableListOf<RecommendSizeEvent>()
        // The receiver is registered only around the finish click, so the single event it collects
        // is the one that click posted.
        val receiver = object { @Subscribe fun on(e: RecommendSizeEvent) { events += e } }
        EventBus.getDefault().register(receiver)
        results.findViewById<Button>(R.id.btnRecommendFinish).performClick()
        EventBus.getDefault().unregister(receiver)
        assertEquals("RUN_SHOES", events.single().productId)
        // evmerexSize in the event holds a "Your size" label, not the bare size.
        assertEquals("Your size 40 \u2154", events.single().response?.evmerexSize)
        assertTrue(form.isFinishing)
    }

    @Test
    fun footLengthInInchesFootTypeAndResults() {
        val form = startForm("RUN_SHOES").get()
        form.awaitShown<ShoesFormFragment>().requireView().findViewById<View>(R.id.tv_to_basic_measures).performClick()
        val measures = form.awaitShown<ShoesMeasuresFragment>().requireView()
        val foot = measures.findViewById<Spinner>(R.id.spFoot)
        fun lengths() = (0 until foot.adapter.count).map { foot.adapter.getItem(it).toString() }
        // The preselected 26.5 cm is about 10.43 in, and after the toggle "10.5 in" is selected in
        // its place.
        assertEquals(listOf("23.0 cm", "23.5 cm"), lengths().take(2))
        assertEquals(17, lengths().size)
        assertEquals("26.5 cm", foot.selectedItem)
        measures.findViewById<View>(R.id.toggle_cm_in).performClick()
        assertEquals(listOf("9.0 in", "9.25 in"), lengths().take(2))
        assertEquals(14, lengths().size)
        assertEquals("10.5 in", foot.selectedItem)
        foot.setSelection(lengths().indexOf("10.75 in"))
        // rest(0) runs the tasks already queued on the main looper, such as the spinner's handling
        // of the new selection, before continue is clicked.
        rest(0)
        measures.findViewById<Button>(R.id.btn_main_continue).performClick()

        form.awaitShown<ShoesImageSelectorFragment>().requireView().findViewById<Button>(R.id.btn_recommend_me).performClick()
        form.awaitShown<ResultsFragment>()
        waitUntil("the shown foot type") { stub.received.any { it.path.endsWith("save-recommend") } }
        // Before any choice is made, the middle foot type is sent as foot_type 2.
        assertEquals(2, sent().get("foot_type").asInt)
        form.supportFragmentManager.popBackStackImmediate()
        val selector = form.awaitShown<ShoesImageSelectorFragment>().requireView()
        val types = selector.findViewById<ViewGroup>(R.id.rg_feet_type)
        fun checked() = (0 until types.childCount).map { (types.getChildAt(it) as Checkable).isChecked }
        // Back on the selector the middle type is still checked. Clicking the first and then the
        // third leaves only the third checked, which is sent as foot_type 3.
        assertEquals(listOf(false, true, false), checked())
        types.getChildAt(0).performClick()
        types.getChildAt(2).performClick()
        assertEquals(listOf(false, false, true), checked())
        selector.findViewById<Button>(R.id.btn_recommend_me).performClick()

        val size = form.awaitShown<ResultsFragment>().requireView().findViewById<TextView>(R.id.tvRecommendSizeInfo)
        waitUntil("the size") { size.visibility == View.VISIBLE }
        // In imperial mode the foot length is sent as the chosen 10.75, with metric_system
        // "imperial".
        assertEquals(10.75, sent().get("foot").asDouble, 0.0)
        assertEquals(3, sent().get("foot_type").asInt)
        assertEquals("imperial", sent().get("metric_system").asString)
        assertEquals("EU 43 \u2153", size.text.toString())
    }

    @Test
    fun sizesAreThoseOfTheCheckedRegionOrElseTheFirst() {
        val form = startForm("RUN_SHOES").get()
        val popup = form.awaitShown<ShoesFormFragment>().data!!
        // Each case gives the popup's shoeSystem and a grid position. "US" checks the US button,
        // while "JP" matches no region, so none is checked and the grid is that of the first
        // region.
        listOf(Triple("US", 1, "40"), Triple("JP", 7, "40.5")).forEachIndexed { i, (system, position, real) ->
            form.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ShoesSizeSelectFragment
                .newInstance("RUN_SHOES", "tester", popup.copy(shoeSystem = system), popup.shoeFavs[0])).commitNow()
            val regions = form.shown()!!.requireView().findViewById<RadioGroup>(R.id.rg_size_region)
            assertEquals(listOf("EU", "US", "UK").map { it == system },
                (0 until regions.childCount).map { (regions.getChildAt(it) as RadioButton).isChecked })
            form.shown()!!.requireView().findViewById<GridView>(R.id.gv_shoe_sizes).click(position)
            // Waits for request number i + 1 so each round reads its own size, not the previous
            // one.
            waitUntil("the size asked") { stub.received.count { it.path.endsWith("save-recommend") } == i + 1 }
            assertEquals(real, sent().get("shoe_size").asString)
        }
    }
}
