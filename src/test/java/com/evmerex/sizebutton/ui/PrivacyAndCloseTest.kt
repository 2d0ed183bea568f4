/*
 * Checks the privacy dialog and the close button with no sizing server answering, since the class
 * does not extend StubServerTest. The form therefore lands on ErrorFragment, which is awaited
 * before any clicks. Each of four dialog views must fire an ACTION_VIEW intent whose data is its
 * link string, with the logo and visit views sharing one link. Close must finish the activity.
 */
package com.evmerex.sizebutton.ui

import android.content.Intent
import android.view.View
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.awaitShown
import com.evmerex.sizebutton.startForm
import com.evmerex.sizebutton.ui.fragments.ErrorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The privacy dialog's links and the close button, with no sizing server answering. */
@RunWith(RobolectricTestRunner::class)
class PrivacyAndCloseTest {

    @Test
    fun privacyLinksOpenTheBrowserAndCloseFinishesTheForm() {
        val activity = startForm("DRESS_F").get()
        activity.awaitShown<ErrorFragment>()

        activity.findViewById<View>(R.id.btnPrivacy).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val links = mapOf(
            R.id.ivPrivacyLogo to R.string.privacy_link,
            R.id.ivPrivacyVisit to R.string.privacy_link,
            R.id.privacyTerms to R.string.privacy_href2,
            R.id.privacyPrivacy to R.string.privacy_href1
        )
        for ((view, link) in links) {
            dialog.findViewById<View>(view).performClick()
            // nextStartedActivity takes the oldest recorded intent, so each click is matched with
            // the intent it fired.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(activity.getString(link), intent.dataString)
        }

        activity.findViewById<View>(R.id.close).performClick()
        assertTrue(activity.isFinishing)
    }
}
