/*
 * On a negative rating, opens a chooser of email apps with feedback prefilled: the subject names
 * companyNameString and the star count, and the body starts a numbered list of notes.
 */
package com.lanredor.starbull.view

import android.content.Intent
import android.net.Uri
import com.lanredor.starbull.utils.fivestarsdialog.NegativeReviewListener

class RatingNegativeReviewListener(
    var companyNameString: String,
    private val activity: MainActivity
) : NegativeReviewListener {
    override fun onNegativeReview(stars: Int) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", "feedback@mail.example", null)
            putExtra(
                Intent.EXTRA_SUBJECT,
                "$companyNameString Feedback - $stars star(s) review"
            )
            putExtra(
                Intent.EXTRA_TEXT,
                "I gave $stars star(s) review to the App because my notes are: \n\n 1) "
            )
        }
        activity.startActivity(Intent.createChooser(intent, "Send your feedback..."))
    }
}
