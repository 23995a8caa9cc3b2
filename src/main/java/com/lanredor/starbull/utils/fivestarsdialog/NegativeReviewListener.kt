package com.lanredor.starbull.utils.fivestarsdialog

/**
 * Told when the user confirms a rating below the dialog's upper bound.
 */
interface NegativeReviewListener {
    fun onNegativeReview(stars: Int)
}
