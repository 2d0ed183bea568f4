/*
 * Shows a size-advice form for one product. It reads the product, user and logo extras, builds a
 * SizeQuery client, shows a loader, then fetches popup data in a coroutine and swaps in a shoes
 * form, a general form or an error screen. Coroutines run on the main dispatcher under a job that
 * is created in initializeRequester and cancelled in onDestroy. The order in onCreate matters:
 * extras must be read before the requester is built with the user, and the job must exist before
 * fetchPopupData launches.
 */
package com.evmerex.sizebutton.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.model.SharedSexProfile
import com.evmerex.sizebutton.ui.dialog.PrivacyDialog
import com.evmerex.sizebutton.ui.fragments.ErrorFragment
import com.evmerex.sizebutton.ui.fragments.LoaderFragment
import com.evmerex.sizebutton.ui.fragments.MainFormFragment
import com.evmerex.sizebutton.ui.fragments.ShoesFormFragment
import com.evmerex.sizequeryandroid.SizeQuery
import com.evmerex.sizequeryandroid.SizeQueryException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FormActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Evaluated on every launch, so it needs the lateinit job to be set first; the main dispatcher
     * keeps fragment work on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job
    private lateinit var requester: SizeQuery
    private lateinit var productId: String
    private var logoUrl: String? = null
    private var user: String = "AnonymousUser"
    private var logoResId = R.drawable.logo_evmerex_v1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        // Each size-advice flow starts from the subject defaults, not from an earlier flow's values.
        SharedSexProfile.clearValues()
        // This default stays unless a PRODUCT_DATA_KEY extra is present.
        productId = "BABY_UPPER"
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.hide()
        getIntentExtras()
        initializeRequester()
        initializePrivacyButton()
        initializeLogo()
        initializeCloseButton()
        fetchPopupData()
    }

    private fun replaceFragment(fragment: Fragment, @IdRes container: Int) {
        // The popup request can complete after the activity is destroyed, and a transaction on a
        // destroyed manager is not allowed. It can also complete while the activity is stopped,
        // after its state was saved.
        if(!supportFragmentManager.isDestroyed) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            transaction.replace(container, fragment)
            transaction.commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        // Cancels any coroutine still running in this scope, such as the popup fetch.
        job.cancel()
        super.onDestroy()
    }

    private fun initializeRequester() {
        job = Job()
        // Uses the user set by getIntentExtras, or "AnonymousUser" if no extra was given.
        requester = SizeQuery(this, user)
    }

    private fun initializePrivacyButton() {
        findViewById<Button>(R.id.btnPrivacy).setOnClickListener {
            PrivacyDialog().show(this)
        }
    }

    private fun initializeLogo() {
        findViewById<ImageView>(R.id.ivLogo).let { iv ->
            if(!logoUrl.isNullOrBlank()) {
                Glide.with(this).load(logoUrl).into(iv)
            } else {
                iv.setImageResource(logoResId)
            }
        }
    }

    private fun initializeCloseButton() {
        findViewById<View>(R.id.close).setOnClickListener { finish() }
    }

    private fun getIntentExtras() {
        // A missing extra keeps the default. The null check means toString here returns the extra
        // itself.
        if (intent.getStringExtra("PRODUCT_DATA_KEY") != null) {
            productId = intent.getStringExtra("PRODUCT_DATA_KEY").toString()
        }
        if (intent.getStringExtra("USER_RES_ID_KEY") != null) {
            user = intent.getStringExtra("USER_RES_ID_KEY").toString()
        }
        // -1 marks an absent extra, so the built-in drawable stays.
        intent.getIntExtra("LOGO_RES_ID_KEY", -1).let {
            if(it != -1) {
                logoResId = it
            }
        }
    }

    private fun showLoader() {
        replaceFragment(LoaderFragment.newInstance(), R.id.fragment_container)
    }

    private fun fetchPopupData() {
        showLoader()
        // The coroutine runs on the main thread, so everything after openPopup returns touches
        // views and fragments on the UI thread.
        launch {
            try {
                requester.openPopup(productId).let {
                    logoUrl = it.logo
                    initializeLogo()
                    // Only the exact zone "shoes" selects the shoes form; any other value gets the
                    // main form.
                    if (it.zone == "shoes") {
                        replaceFragment(ShoesFormFragment.newInstance(productId,user,it), R.id.fragment_container)
                    } else {
                        replaceFragment(MainFormFragment.newInstance(productId,user,it), R.id.fragment_container)
                    }
                }
            } catch (e: SizeQueryException) {
                e.printStackTrace()
                replaceFragment(ErrorFragment.newInstance(), R.id.fragment_container)
            }
        }
    }

}
