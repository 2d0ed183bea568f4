/*
 * A shoe-brand picker screen. It reads a product, a user and a PopupData from its arguments, shows
 * the data's favourite shoes in a grid and its image above, and lets the user search brands
 * through SizeQuery. The search box feeds a debounced watcher, which calls fetchData, which
 * replaces the grid adapter's items. Tapping a grid item or the measures link swaps the container
 * for the size-select or measures screen with the same arguments. onCreate must run before
 * onCreateView, because the job, the data and the requester are set there.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.ui.adapters.ShoeFavsAdapter
import com.evmerex.sizequeryandroid.SizeQuery
import com.evmerex.sizequeryandroid.SizeQueryException
import com.evmerex.sizequeryandroid.model.PopupData
import com.evmerex.sizequeryandroid.model.ShoeBrandRequest
import com.evmerex.sizequeryandroid.model.ShoeFavs
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShoesFormFragment : Fragment(), CoroutineScope {

    internal lateinit var gvShoeFavs: GridView
    private lateinit var iv_product_main: ImageView
    internal var product: String? = null
    internal var data: PopupData? = null
    internal lateinit var requester: SizeQuery
    private var user: String? = null
    private lateinit var job: Job
    /**
     * Each launch in this fragment is a child of job and resumes on the main thread, so it can
     * touch the views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var etSearch: EditText
    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Holds the latest trimmed query. The watcher and its launched coroutines share it to tell
        // whether input has gone stale.
        private var searchFor = ""
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val searchText = s.toString().trim()
            // If the trimmed text is the same, no search starts; for example "nike " after "nike"
            // is ignored.
            if (searchText == searchFor)
                return
            searchFor = searchText

            // This is a debounce. Each change waits 300 ms, and only the coroutine whose text
            // still equals searchFor then fetches. If the user types "ni" and then "nik" within
            // 300 ms, the first coroutine returns and only "nik" is searched.
            launch {
                delay(300)  //debounce timeOut
                if (searchText != searchFor)
                    return@launch
                fetchData(searchText)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            product = it.getString("ARG_PRODUCT")
            // newInstance stored PopupData as a JSON string, so it is decoded back here with Gson.
            data = Gson().fromJson(it.getString("ARG_DATA"), PopupData::class.java)
            user = it.getString("ARG_USER")
            // Nothing can be launched until this job exists.
            job = Job()
            requester = SizeQuery(this.requireActivity())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_shoes_form, container, false)
        initViews(v)
        // initViews must come first, because setData sets the adapter on the grid that initGrid
        // finds.
        setData()
        return v
    }

    override fun onDestroyView() {
        // Searches still waiting or running end with the views they would fill.
        job.cancelChildren()
        super.onDestroyView()
    }

    private fun initGrid(v: View) {
        gvShoeFavs = v.findViewById<GridView>(R.id.gv_shoe_favs)
        gvShoeFavs.setOnItemClickListener { _, _, i, _ ->
            val adapter = gvShoeFavs.adapter as ShoeFavsAdapter
            navigateToShoesSizeSelect(adapter.getItem(i) as ShoeFavs)
        }
    }

    private fun navigateToShoesSizeSelect(shoe: ShoeFavs) {
        // Without a product, data or measurements, the tap does nothing.
        if (product.isNullOrEmpty() || data == null || data?.measurements.isNullOrEmpty())
            return

        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        // Only this route slides; the measures route replaces the screen without animation.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        transaction.replace(
            R.id.fragment_container,
            ShoesSizeSelectFragment.newInstance(product!!, user!!, data!!, shoe)
        ).addToBackStack(null).commit()
    }

    private fun initImageProduct(v: View) {
        iv_product_main = v.findViewById<ImageView>(R.id.iv_product_main)
        // The image view is made visible only for a non-blank image URL.
        if (!data?.image.isNullOrBlank()) {
            Glide.with(this).load(data?.image).into(iv_product_main)
            iv_product_main.visibility = View.VISIBLE
        }
    }

    private fun initSearchEditText(v: View) {
        etSearch = v.findViewById<EditText>(R.id.etSearch)
        etSearch.addTextChangedListener(searchTextWatcher)
    }

    private fun initMeasuresButton(v: View) {
        v.findViewById<View>(R.id.tv_to_basic_measures).setOnClickListener {
            navigateToYourMeasuresForm()
        }
    }

    private fun initViews(v: View) {
        initGrid(v)
        initImageProduct(v)
        initSearchEditText(v)
        initMeasuresButton(v)
    }

    private fun setData() {
        gvShoeFavs.adapter = ShoeFavsAdapter(data!!.shoeFavs)
    }

    internal fun fetchData(term: String) {
        launch {
            try {
                val req = ShoeBrandRequest()
                req.q = term
                // The request says "female" only when the data says exactly that; any other value,
                // null included, sends "male".
                req.sex = if (data?.sex == "female") data?.sex else "male"
                // The matching brands replace the grid contents in place, so the grid keeps the
                // same adapter.
                val response = requester.shoeBrand(product!!, req)
                val adapter = gvShoeFavs.adapter as ShoeFavsAdapter
                adapter.update(response.shoeFavs)
            } catch (e: SizeQueryException) {
                e.printStackTrace()
                // Fall back to the initial favourites when the search fails
                val adapter = gvShoeFavs.adapter as ShoeFavsAdapter
                adapter.update(data!!.shoeFavs)
            }
        }
    }

    private fun navigateToYourMeasuresForm() {
        // This uses the same guard as the grid tap, so the measures link is inert without
        // measurements.
        if (product.isNullOrEmpty() || data == null || data?.measurements.isNullOrEmpty())
            return

        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragment_container,
            ShoesMeasuresFragment.newInstance(product!!, user!!, data!!)
        ).addToBackStack(null).commit()
    }

    companion object {
        /**
         * Each argument is put in the bundle as a string under the keys that onCreate reads, with
         * PopupData turned into JSON.
         */
        @JvmStatic
        fun newInstance(product: String, user: String, data: PopupData) =
            ShoesFormFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_DATA", Gson().toJson(data))
                    putString("ARG_PRODUCT", product)
                    putString("ARG_USER", user)
                }
            }
    }
}
