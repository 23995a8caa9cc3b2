package com.lanredor.starbull.interfaces

/**
 * Told when the inactivity timer of the user session runs out. ATraderApp calls it on the Timer's
 * own thread.
 */
interface LogoutListener {
    fun onSessionLogout()
}
