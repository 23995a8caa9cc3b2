/*
 * Timer task that logs the session out when it fires: it cancels the activity's disconnect timer,
 * records logout in preferences, unsubscribes the Redis client, sets the logout flag and stops the
 * heartbeat.
 */
package com.lanredor.starbull.view

import android.os.Handler
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.RedisReflection
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.UserRepository
import java.util.TimerTask

class DisconnectTimerTask(private val handler: Handler, private val activity: MainActivity) : TimerTask() {
    override fun run() {
        // The work runs on the handler's thread, not the timer's; an exception is only printed,
        // and any later steps are skipped.
        handler.post {
            try {
                activity.disconTimer.cancel()
                ATraderApp.prefs.push(Constants.IS_LOGOUT, true)
                JedisClient.unSubscribe(true)
                RedisReflection.isLoggedOut = true
                UserRepository.stopHeartBeat()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
