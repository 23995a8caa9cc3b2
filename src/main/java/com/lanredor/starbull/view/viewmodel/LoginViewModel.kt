/*
 * Runs the login request for the login screen and reports its outcome through LiveData.
 * loginResponseLiveData turns true on success, and errorLoginResponseLiveData carries the message
 * to show. A request is sent only when a connection is available and AppManager has a non-empty
 * base URL; otherwise the only outcome is a toast plus the same text in the error LiveData.
 */
package com.lanredor.starbull.view.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.UnPwRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.utils.NetworkUtils

class LoginViewModel(private val app: Application) : AndroidViewModel(app) {

    val loginResponseLiveData = MutableLiveData<Boolean>()

    val errorLoginResponseLiveData = MutableLiveData<String>()

    val mShowNetworkError: MutableLiveData<Boolean> = MutableLiveData()

    val mShowProgressBar: MutableLiveData<Boolean> = MutableLiveData(true)

    fun handleLoginClick(userName: String, password: String) {

        if (NetworkUtils.isConnectionAvailable(app.baseContext) && AppManager.instance.baseUrl.isNotEmpty()) {

            // Both results are reset before the request, so an observer does not act on the
            // previous attempt's values.
            loginResponseLiveData.value = false
            errorLoginResponseLiveData.value = ""

            UserRepository.login(userName, password, object : RequestCallBack {

                override fun onSuccess(message: String) {
                    // Logging in with a username different from the stored one, compared
                    // case-insensitively, turns biometric login off and marks a first run; the
                    // same name in a different case keeps those settings.
                    val oldUsername = ATraderApp.prefs.pull(Constants.USERNAME, "")
                    if (!userName.equals(oldUsername,true)) {
                        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED, false)
                        ATraderApp.prefs.push(Constants.IS_FIRST_RUN, true)
                    }
                    ATraderApp.prefs.push(Constants.USERNAME, userName)
                    ATraderApp.prefs.push(Constants.PASSWORD, password)
                    // Set only after the credentials are stored, so an observer reacting to true
                    // already finds them in preferences.
                    loginResponseLiveData.value = true
                    // With AUTOLOGIN on, the password is saved through UnPwRepository; otherwise
                    // any saved password for this user is deleted.
                    if (ATraderApp.prefs.pull(Constants.AUTOLOGIN, false))
                        UnPwRepository.setPwToDb(userName, password) else UnPwRepository.deletePwFromDb(userName)
                }

                override fun onFailure(throwable: Throwable) {
                    // A null message, or one containing "not found" in any case, is replaced by a
                    // generic text; for example, "User not found" shows "Something went wrong."
                    val errorMessage =
                        if (throwable.message == null || throwable.message!!.contains("not found", true)) "Something went wrong." else throwable.message!!
                    errorLoginResponseLiveData.value = errorMessage
                    AppManager.instance.showError(throwable, null)
                }

            })

        } else {
            Toast.makeText(app.baseContext, app.getString(R.string.internet_connection), Toast.LENGTH_SHORT).show()
            errorLoginResponseLiveData.value = app.getString(R.string.internet_connection)
        }
    }
}
