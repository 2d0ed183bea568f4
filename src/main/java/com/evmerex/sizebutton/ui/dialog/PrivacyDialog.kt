/*
 * Shows a privacy dialog with no title bar that the back key can dismiss. Each of four views opens
 * a web address from string resources through an ACTION_VIEW intent started on the given activity;
 * the logo and visit views both open privacy_link, while the terms and privacy views open
 * privacy_href2 and privacy_href1.
 */
package com.evmerex.sizebutton.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import com.evmerex.sizebutton.R

class PrivacyDialog {
    fun show(activity: Activity) {
        // A new dialog is built on every call and no reference is kept, so it lives only until
        // dismissed.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_privacy)
        dialog.findViewById<View>(R.id.ivPrivacyLogo).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_link)))
            activity.startActivity(browserIntent)
        }
        dialog.findViewById<View>(R.id.ivPrivacyVisit).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_link)))
            activity.startActivity(browserIntent)
        }
        dialog.findViewById<View>(R.id.privacyTerms).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_href2)))
            activity.startActivity(browserIntent)
        }
        dialog.findViewById<View>(R.id.privacyPrivacy).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_href1)))
            activity.startActivity(browserIntent)
        }
        dialog.show()
    }
}
