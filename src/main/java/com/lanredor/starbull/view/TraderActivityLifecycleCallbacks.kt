/*
 * Keeps in currentActivity the activity that most recently reported create, start, resume or
 * pause; it receives these events only once registered with an Application.
 */
package com.lanredor.starbull.view

import android.app.Activity
import android.app.Application
import android.os.Bundle

class TraderActivityLifecycleCallbacks() : Application.ActivityLifecycleCallbacks
{
    // The destroyed, stopped and save-state callbacks leave this value as it was.
    var currentActivity: Activity? = null

    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

}
