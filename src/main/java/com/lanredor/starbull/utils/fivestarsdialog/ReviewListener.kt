package com.lanredor.starbull.utils.fivestarsdialog

/**
 * Told of every rating the user confirms, whatever the number of stars.
 */
interface ReviewListener {
    fun onReview(stars: Int)
}
