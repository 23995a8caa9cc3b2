// Stand-in for sticky-headers (com.jay.widget): only the members this app calls.
package com.jay.widget

/**
 * Implemented by an adapter whose rows at some positions are section headers.
 */
interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean
}
