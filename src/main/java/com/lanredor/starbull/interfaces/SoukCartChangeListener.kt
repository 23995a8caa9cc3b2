package com.lanredor.starbull.interfaces

/**
 * Told when an e-Souk item at the given adapter position is added to or removed from the cart.
 */
interface SoukCartChangeListener {
    fun onAddItem(position: Int)
    fun onRemoveItem(position: Int)
}
