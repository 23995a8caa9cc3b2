package com.lanredor.starbull.view

import com.lanredor.starbull.utils.fivestarsdialog.ReviewListener

/**
 * A no-op ReviewListener for callers that must supply one.
 */
class EmptyReviewListener : ReviewListener {
    // Positive reviews need no further action.
    override fun onReview(stars: Int) {
    }
}
