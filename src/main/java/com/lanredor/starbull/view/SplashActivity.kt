/*
 * Startup screen that restores the saved server, refreshes the server list and then routes to the
 * main or login screen. It flags the build as dedicated when COMPANY_NAME is non-empty and loads
 * the saved URL and name into AppManager. Both callbacks of the server fetch end in
 * gotoLoginActivity, so a network failure only adds a toast.
 */
package com.lanredor.starbull.view

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.ServersRepository

class SplashActivity : BaseActivity() {

    private val SPLASH_TIME_OUT:Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this@SplashActivity);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A non-empty company name marks a build dedicated to one company
        val companyName = ATraderApp.appContext.getString(R.string.COMPANY_NAME)
        if (companyName.isNotEmpty())
            ATraderApp.isDedicatedApp = true

        // Missing prefs fall back to an empty URL and name; an empty URL later blocks auto-login.
        AppManager.getInstance().baseUrl = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_URL,"")
        AppManager.getInstance().currentServerName = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME,"")
        ServersRepository.getInstance().getServers(object : RequestCallBack {

            override fun onSuccess(message: String) {
                gotoLoginActivity()
            }

            override fun onFailure(throwable: Throwable) {
                Toast.makeText(
                    ATraderApp.appContext,
                    this@SplashActivity.getString(R.string.check_network),
                    Toast.LENGTH_SHORT
                ).show()

                gotoLoginActivity()

            }
        }, true)
    }

    private fun gotoLoginActivity(){
        // Opens MainActivity only when auto-login is on and a server URL was restored; otherwise
        // LoginActivity.
        if (ATraderApp.prefs.pull(Constants.AUTOLOGIN, false) && AppManager.getInstance().baseUrl.isNotEmpty())
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        else
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))

        // Finishing removes the splash from the back stack.
        finish()
    }
}
