/*
 * Runs the user session against the backend through Retrofit, and each request reports back
 * through a RequestCallBack. A successful login stores the login body and then calls getUsers.
 * getUsers rebuilds the filtered account list, starts the symbol load and the device token fetch,
 * posts a notification and restarts a heartbeat loop that calls callHeartBeat every five minutes
 * until stopHeartBeat cancels it. login, deleteMyUser and logout store their callback in
 * mCallback, and getUsers and callHeartBeat, which take none, report to whichever callback was
 * stored last. For most non-2xx responses the JSON "message" field of the error body is reported,
 * with a string resource as the fallback.
 */
package com.lanredor.starbull.data.repository

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.model.response.BaseArrayResponse
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.data.model.response.GetUserResponse
import com.lanredor.starbull.data.model.response.LoginResponse
import com.lanredor.starbull.utils.NotificationService
import com.lanredor.starbull.utils.SoundManager
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UserRepository {

    /**
     * Lateinit, so getUsers or callHeartBeat must not reach a callback before login, deleteMyUser
     * or logout has assigned it.
     */
    private lateinit var mCallback: RequestCallBack
    /**
     * login returns this same instance on every call, so an observer sees each new successful
     * login body.
     */
    var loginResponse = MutableLiveData<LoginResponse>()
    /**
     * setAccounts assigns the accounts list object itself as the value, so observers hold the list
     * that the next setAccounts clears and refills.
     */
    var mUserList = MutableLiveData<List<User>>(emptyList())
    val accounts = arrayListOf<User>()

    private lateinit var mLoginCall: Call<LoginResponse>
    private lateinit var mGetUsersCall: Call<GetUserResponse>
    private lateinit var mDeleteUserCall: Call<BaseResponse>
    private lateinit var mheartBeatCall: Call<BaseArrayResponse>

    /**
     * Starts true, becomes false only after a successful login, and is set back to true at the
     * start of logout; logout reads it to decide whether to unsubscribe JedisClient.
     */
    var isLogedout: Boolean = true


    /**
     * Sends the credentials with the server name and a client version string, and returns
     * loginResponse right away; the value is filled in asynchronously when the response arrives.
     */
    fun login(
        userName: String,
        password: String,
        callback: RequestCallBack
    ): MutableLiveData<LoginResponse> {
        mCallback = callback
        // For example, a version name "1.2" and an androidId "abc" give "Android v1.2@abc".
        val versionName = "Android v${ATraderApp.getVersionName()}@${AppConfig.androidId}"
        val serverImplString = ServersRepository.currentServer.getCompanyName()

        // Falls back to the server name saved in prefs when the current server reports an empty
        // company name.
        val serverImplName =
            if (serverImplString.isEmpty())
                ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME, "")
            else
                serverImplString

        mLoginCall = RetrofitClient.getApiInterface().login(
            DataModel.LoginInRequestModel(
                userName,
                password,
                serverImplName,
                versionName
            )
        )

        mLoginCall.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {

                // Only 200 and 201 count as success here, so any other 2xx code takes the error
                // branch.
                if (response.code() == 200 || response.code() == 201) {
                    loginResponse.value = response.body()
                    // AppManager receives the body that was just stored in loginResponse.
                    AppManager.instance.setLoginData(loginResponse.value!!)
                    isLogedout = false
                    // Chains the account fetch onto the login, and its failures reach the same
                    // mCallback.
                    getUsers()
                    SoundManager.instance!!.playSound(ATraderApp.currentActivity(), "login")
                    NotificationService.instance.postNotification(Constants.LOGIN_SUCCESS_NOTIFICATION, "")
                } else {


                    var errorMsg: String =
                        ATraderApp.appContext.getString(R.string.request_error_msg)

                    val errorBody = response.errorBody()?.string()!!

                    // HTML error pages carry no JSON message, so the default text is kept
                    if (!errorBody.contains("html")) {
                        try {
                            // Text that is not a JSON object throws inside the try, and so does a
                            // missing "message" key, because get returns null and asString is then
                            // called on it; either way errorMsg keeps the default text.
                            val errorJson = JsonParser().parse(errorBody)
                                .getAsJsonObject()

                            errorMsg = errorJson.get("message").asString
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Wrapping the text in a Throwable lets callers read the server message
                    // through the same onFailure path that transport errors use.
                    mCallback.onFailure(Throwable(errorMsg))
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })

        return loginResponse
    }

    /**
     * Fetches the user list and, on success, runs the post-login steps in order: accounts,
     * symbols, device token, notification and heartbeat.
     */
    fun getUsers() {

        mGetUsersCall = RetrofitClient.getApiInterface().getUsers()
        mGetUsersCall.enqueue(object : Callback<GetUserResponse> {
            override fun onResponse(
                call: Call<GetUserResponse>,
                response: Response<GetUserResponse>
            ) {

                if (response.code() == 200 || response.code() == 201) {

                    // When the body or its data is null the accounts stay as they were, but the
                    // steps below still run.
                    if (response.body() != null && response.body()!!.getData() != null) {

                        setAccounts(response.body()?.getData()!!)

                        AppManager.instance.setSelectedUserId(accounts)
                    }


                    // Symbol loading reports to the callback stored by the last login,
                    // deleteMyUser or logout.
                    SymbolsRepository.getSymbols(mCallback)
                    AppManager.instance.fetchDeviceToken()
                    NotificationService.instance.postNotification(
                        Constants.GET_ACCOUNTS_NOTIFICATION,
                        ""
                    )

                    // startHeartBeat cancels any running loop first, so repeated successful
                    // fetches leave a single loop.
                    startHeartBeat()


                } else {

                    var errorMsg: String =
                        ATraderApp.appContext.getString(R.string.request_error_msg)

                    try {
                        val errorJson = JsonParser().parse(response.errorBody()?.string())
                            .getAsJsonObject()

                        errorMsg = errorJson.get("message").asString
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    mCallback.onFailure(Throwable(errorMsg))
                }
            }

            override fun onFailure(call: Call<GetUserResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * Stores the callback in mCallback, replacing the one that login left for getUsers and the
     * heartbeat.
     */
    fun deleteMyUser(password: String, callback: RequestCallBack) {
        mCallback = callback

        mDeleteUserCall =
            RetrofitClient.getApiInterface().deleteMyUser(DataModel.DeleteUserModel(password))

        mDeleteUserCall.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>
            ) {
                if (response.code() == 200 || response.code() == 201) {
                    // Listeners for the accounts notification are told before the caller's
                    // onSuccess runs.
                    NotificationService.instance.postNotification(
                        Constants.GET_ACCOUNTS_NOTIFICATION,
                        ""
                    )
                    mCallback.onSuccess()
                } else {

                    var errorMsg: String =
                        ATraderApp.appContext.getString(R.string.request_error_msg)

                    try {
                        val errorJson = JsonParser().parse(response.errorBody()?.string())
                            .getAsJsonObject()

                        errorMsg = errorJson.get("message").asString
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    mCallback.onFailure(Throwable(errorMsg))
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })


    }

    /**
     * Holds the running heartbeat loop; null when no loop is active.
     */
    var job: Job? = null
    /**
     * MainScope runs the loop on the main dispatcher, and because callHeartBeat only enqueues its
     * request, the loop never blocks that thread.
     */
    val scope = MainScope()

    /**
     * Sends one heartbeat request and stops the loop on any non-accepted response or transport
     * failure.
     */
    fun callHeartBeat() {
        mheartBeatCall = RetrofitClient.getApiInterface().heartBeat()

        mheartBeatCall.enqueue(object : Callback<BaseArrayResponse> {

            override fun onResponse(
                call: Call<BaseArrayResponse>,
                response: Response<BaseArrayResponse>
            ) {
                when (response.code()) {
                    // Unlike the other requests, 202 is also accepted here.
                    200, 201, 202 -> {
                        Log.d("HeartBeat", "OK")
                    }
                    else -> {
                        var errorMsg: String =
                            ATraderApp.appContext.getString(R.string.request_error_msg)

                        try {
                            val errorJson = JsonParser().parse(response.errorBody()?.string())
                                .getAsJsonObject()

                            errorMsg = errorJson.get("message").asString
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        mCallback.onFailure(Throwable(errorMsg))

                        // After an error response no further heartbeats are sent until
                        // startHeartBeat is called again.
                        stopHeartBeat()
                    }
                }

            }

            override fun onFailure(call: Call<BaseArrayResponse>, t: Throwable) {
                // A transport failure does not reach mCallback; instead the main activity logs out
                // if it has been initialized.
                if (ATraderApp.isMainInitialized())
                    ATraderApp.mainActivity.logOut()

                stopHeartBeat()
            }

        })
    }

    /**
     * Keeps a user only when its type is 1 or 2, the current server's getOfficeAsGroup is true and
     * the type is not 2, so only type 1 users remain. For example, types [1, 2, 3] give one
     * account when getOfficeAsGroup is true and none when it is false.
     */
    fun setAccounts(users: List<User>) {
        accounts.clear()
        for (u in users) {
            if (u.getUserType() == 1 || u.getUserType() == 2)
                if (ServersRepository.currentServer.getOfficeAsGroup())
                    if (u.getUserType() != 2)
                        // Each kept user is inserted at index 0, so before the sort below
                        // accounts is in the reverse of the server order.
                        accounts.add(0, u)
        }

        // sortBy is stable, so users with the same first name keep their relative order from the
        // reversed list.
        accounts.sortBy { user -> user.getFirstName() }
        mUserList.value = accounts
    }

    /**
     * Clears the local session state before the request is sent, and clears the symbol and app
     * data only when the server confirms the logout.
     */
    fun logout(callback: RequestCallBack) {
        if (!isLogedout)
            // Unsubscribes only when a login succeeded since the last logout, so a second logout
            // does not unsubscribe again.
            JedisClient.unSubscribe(true)

        // These resets run before the request, so they take effect even if the logout call fails.
        CashRequestRepository.reset()
        CreditLoanRepository.reset()

        isLogedout = true

        val logoutCall = RetrofitClient.getApiInterface().logout()

        mCallback = callback

        logoutCall.enqueue(object : Callback<LoginResponse> {

            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                if (response.code() == 200 || response.code() == 201) {
                    JedisClient.mSymbolsHash.clear()
                    AppManager.instance.clearData()
                    // The heartbeat loop is stopped only on a confirmed logout; an error response
                    // or a transport failure leaves it running.
                    stopHeartBeat()

                    mCallback.onSuccess()
                } else {
                    var errorMsg: String =
                        ATraderApp.appContext.getString(R.string.request_error_msg)

                    try {
                        val errorJson = JsonParser().parse(response.errorBody()?.string())
                            .getAsJsonObject()

                        errorMsg = errorJson.get("message").asString
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // An error response is reported through onSuccess with the message text, not
                    // through onFailure, so callers tell the two apart by the argument.
                    mCallback.onSuccess(errorMsg)
                }

            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * Uses the callback passed in and never touches mCallback, so the session callback stays as it
     * was; the same holds for registerDemo and resendToken.
     */
    fun verifyEmail(email: String, token: String, callback: RequestCallBack) {

        RetrofitClient.getApiInterface()
            .verifyEmail(DataModel.EmailVerificationForm(email, token))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // The server message is shown as a toast only when the body carries one;
                        // onSuccess is called either way.
                        var message: String? = response.body()?.getMessage()

                        if (message != null) {
                            Toast.makeText(
                                ATraderApp.appContext,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        callback.onSuccess()
                    } else {

                        var errorMsg: String =
                            ATraderApp.appContext.getString(R.string.request_error_msg)

                        try {
                            val errorJson =
                                JsonParser().parse(response.errorBody()?.string())
                                    .getAsJsonObject()

                            errorMsg = errorJson.get("message").asString
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // As in logout, the error text goes to onSuccess with an argument.
                        callback.onSuccess(errorMsg)

                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    callback.onFailure(t)
                }
            })
    }

    /**
     * Submits the sign-up form and reports the result in the same way as verifyEmail: a toast and
     * onSuccess on 200 or 201, otherwise onSuccess with the parsed error text.
     */
    fun registerDemo(
        signUpForm: DataModel.SignUpForm,
        callback: RequestCallBack
    ) {

        RetrofitClient.getApiInterface()
            .signUp(signUpForm)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        var message: String? = response.body()?.getMessage()

                        if (message != null) {
                            Toast.makeText(
                                ATraderApp.appContext,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        callback.onSuccess()
                    } else {

                        var errorMsg: String =
                            ATraderApp.appContext.getString(R.string.request_error_msg)

                        try {
                            val errorJson =
                                JsonParser().parse(response.errorBody()?.string())
                                    .getAsJsonObject()

                            errorMsg = errorJson.get("message").asString
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        callback.onSuccess(errorMsg)

                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    callback.onFailure(t)
                }
            })
    }

    fun resendToken(email: String, callback: RequestCallBack) {
        RetrofitClient.getApiInterface().resendToken(email)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        val message: String? = response.body()?.getMessage()

                        if (message != null) {
                            Toast.makeText(
                                ATraderApp.appContext,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                            // The caller receives the server message when there is one, and the
                            // no-argument onSuccess when there is not.
                            callback.onSuccess(message)
                        } else {
                            callback.onSuccess()
                        }

                    } else {
                        // Here the raw error body is not parsed; the whole string goes both to
                        // AppManager.showError and to the caller.
                        val errorBody = response.errorBody()?.string()
                        AppManager.instance.showError(errorBody, callback)
                        callback.onSuccess(errorBody!!)
                    }

                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    callback.onFailure(t)
                }
            })


    }

    /**
     * The first heartbeat is sent only after the first full delay, not when the loop starts.
     */
    fun startHeartBeat() {
        stopHeartBeat()

        // Send a heartbeat every five minutes until stopped
        job =
            scope.launch {
                while (true) {
                    // 300000 ms is five minutes; delay suspends, so cancelling the job ends the
                    // loop during the wait.
                    delay(300000)
                    callHeartBeat()
                }
            }
    }

    fun stopHeartBeat() {
        // When no loop is running, job is null and the cancel call does nothing.
        job?.cancel()
        job = null
    }
}
