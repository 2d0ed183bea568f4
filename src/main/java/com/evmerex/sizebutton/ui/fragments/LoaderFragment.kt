/*
 * Builds its view in code, with no layout resource or saved state: a frame holding one progress
 * bar. newInstance is the factory callers use.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/**
 * Shows a progress indicator while the popup data loads.
 */
class LoaderFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FrameLayout(inflater.context).apply {
        // Gravity.CENTER in the bar's layout params centers the wrap-content bar in whatever space
        // the container gives the frame.
        addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    companion object {
        @JvmStatic
        fun newInstance() = LoaderFragment()
    }
}
