package com.lanredor.starbull.utils

import android.app.Activity
import android.content.Intent

/**
 * Stand-in: the store's in-app update service is not available to this build, so this reports
 * that no update is available and never starts an update flow. It keeps the members
 * MainActivity calls at the points of its life cycle where a real update check would run.
 */
class InAppUpdate(activity: Activity) {

    /**
     * Results arrive only for an update flow, which is never started here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * A real check would resume an update left in progress; there is none.
     */
    fun onResume() {
    }

    /**
     * No update listener is registered, so there is nothing to release.
     */
    fun onDestroy() {
    }
}
