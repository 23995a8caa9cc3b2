package com.lanredor.starbull.utils.fivestarsdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanredor.starbull.R

/**
 * A rating dialog with five stars. A confirmed rating at or above the upper bound opens the app's
 * store page; a lower one goes to the NegativeReviewListener, or without one to an e-mail to
 * supportEmail. Once the user has rated or chosen "never", the dialog is disabled through the
 * "disabled" flag in the SharedPreferences named after the package.
 */
class FiveStarsDialog(private val context: Context, private val supportEmail: String) {

    private val sharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    private var title: String? = null
    private var rateText: String? = null
    private var isForceMode = false
    private var upperBound = 4
    private var negativeReviewListener: NegativeReviewListener? = null
    private var reviewListener: ReviewListener? = null

    fun setTitle(title: String): FiveStarsDialog {
        this.title = title
        return this
    }

    fun setRateText(rateText: String): FiveStarsDialog {
        this.rateText = rateText
        return this
    }

    /**
     * In force mode, picking a rating at or above the upper bound opens the store page at once,
     * without waiting for the confirm button.
     */
    fun setForceMode(forceMode: Boolean): FiveStarsDialog {
        isForceMode = forceMode
        return this
    }

    fun setUpperBound(bound: Int): FiveStarsDialog {
        upperBound = bound
        return this
    }

    fun setNegativeReviewListener(listener: NegativeReviewListener): FiveStarsDialog {
        negativeReviewListener = listener
        return this
    }

    fun setReviewListener(listener: ReviewListener): FiveStarsDialog {
        reviewListener = listener
        return this
    }

    /**
     * Counts this call as one more access and shows the dialog once the count reaches
     * numberOfAccess, unless the dialog is disabled.
     */
    fun showAfter(numberOfAccess: Int) {
        val accesses = sharedPreferences.getInt(KEY_NUM_OF_ACCESS, 0) + 1
        sharedPreferences.edit().putInt(KEY_NUM_OF_ACCESS, accesses).apply()
        if (accesses >= numberOfAccess && !sharedPreferences.getBoolean(KEY_DISABLED, false)) {
            show()
        }
    }

    private fun show() {
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }
        if (!rateText.isNullOrEmpty()) {
            content.addView(TextView(context).apply { text = rateText })
        }
        val ratingBar = RatingBar(context).apply {
            numStars = 5
            stepSize = 1f
        }
        content.addView(
            ratingBar,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onRated(ratingBar.rating.toInt())
            }
            .setNeutralButton(R.string.rate_not_now, null)
            .setNegativeButton(R.string.rate_never) { _, _ ->
                disable()
            }
            .create()

        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser && isForceMode && rating.toInt() >= upperBound) {
                dialog.dismiss()
                onRated(rating.toInt())
            }
        }
        dialog.show()
    }

    /**
     * No star picked counts as no answer: the dialog may show again.
     */
    private fun onRated(stars: Int) {
        if (stars == 0) return
        if (stars >= upperBound) {
            openStorePage()
        } else {
            val listener = negativeReviewListener
            if (listener != null) {
                listener.onNegativeReview(stars)
            } else {
                sendEmail(stars)
            }
        }
        reviewListener?.onReview(stars)
        disable()
    }

    private fun openStorePage() {
        val packageName = context.packageName
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun sendEmail(stars: Int) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", supportEmail, null)
            putExtra(Intent.EXTRA_SUBJECT, "$stars star(s) review")
        }
        context.startActivity(Intent.createChooser(intent, null))
    }

    private fun disable() {
        sharedPreferences.edit().putBoolean(KEY_DISABLED, true).apply()
    }

    companion object {
        private const val KEY_DISABLED = "disabled"
        private const val KEY_NUM_OF_ACCESS = "numOfAccess"
    }
}
