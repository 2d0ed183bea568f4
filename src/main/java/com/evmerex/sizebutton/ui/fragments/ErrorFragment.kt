/*
 * Shows an error screen whose message comes from fragment arguments and whose button takes the
 * user back to the start. newInstance stores the text under ARG_TEXT, onCreate reads it back, and
 * onCreateView puts it into tv_message before wiring the button.
 */
package com.evmerex.sizebutton.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.evmerex.sizebutton.R

class ErrorFragment : Fragment() {
    private var text: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            text = it.getString("ARG_TEXT")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_error, container, false)
        // A null text, as from the argument-less newInstance, leaves the layout's own message in
        // place.
        text?.let {
            view.findViewById<TextView>(R.id.tv_message).text = it
        }
        view.findViewById<Button>(R.id.btnRecommendStart).setOnClickListener { navigateToStart() }

        return view
    }

    // Clears the whole back stack to return to the first screen
    private fun navigateToStart() {
        // Passing null with POP_BACK_STACK_INCLUSIVE removes every entry; the pop is queued and
        // runs asynchronously.
        requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    companion object {
        @JvmStatic
        fun newInstance(text: String?) =
            ErrorFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_TEXT", text)
                }
            }

        @JvmStatic
        fun newInstance() = ErrorFragment().apply {
            arguments = Bundle()
        }
    }
}
