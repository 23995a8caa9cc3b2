/*
 * Keeps one process-wide Redis connection for the app: a Jedis pool built from a "host:port"
 * address and a DES-decrypted password, plus a pub/sub subscription on the "messageQueue" and
 * "clients_reflection" channels that runs on its own thread. Messages from "messageQueue" are
 * handed unchanged to the Observable's observers. "clients_reflection" messages are parsed as JSON
 * and either record decimal digits or adjust the logged-in user's balance and credit in
 * FSRepository. run() loads the address when no host is set and then calls setupSubscriber(),
 * which takes a connection through getPoolInstance(). unSubscribe and releaseRedisPool tear the
 * subscription and pool down again.
 */
package com.lanredor.starbull.data

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.HandlerThread
import android.util.Log

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.FinancialStanding
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.utils.DesEncrypter
import com.lanredor.starbull.view.LoginActivity
import com.lanredor.starbull.view.MainActivity

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Observable

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.net.ssl.HostnameVerifier

import org.json.JSONObject

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub
import redis.clients.jedis.exceptions.JedisConnectionException

object JedisClient : Observable() {

    /**
     * Created lazily by getPoolInstance under staticLock. It is closed, destroyed and set to null
     * by setRedisUrl when a new address arrives, and by releaseRedisPool.
     */
    private var pool: JedisPool? = null
    /**
     * Built once by getPoolConfig and reused for every pool created afterwards.
     */
    private var config: JedisPoolConfig? = null
    /**
     * Read by unSubscribe(): when true, a new subscription is started right after the old one is
     * cancelled.
     */
    var needSubscribe: Boolean = false
    lateinit var redisUrl: String
    lateinit var redisPwd: String
    /**
     * One listener shared by the subscriber threads; a new one is created only when this is null.
     */
    private var jedisPubSub: JedisPubSub? = null
    private var alert: AlertDialog? = null

    /**
     * Set to true when setRedisUrl receives an empty address or an empty password.
     */
    private var isFetched = false

    /**
     * Milliseconds, passed to JedisPool as its timeout when getPoolInstance builds the pool.
     */
    private const val connectTimeout = 20000
    private const val operationTimeout = 10000

    /**
     * Serialises pool creation in getPoolInstance, so concurrent callers share one pool.
     */
    private var staticLock = Any()

    /**
     * Stays empty until setRedisUrl parses an address. run() treats an empty host as "not yet
     * configured".
     */
    private var host = ""
    private var port = 6000
    private var handlerThread: HandlerThread? = null

    var isInternetAvailable: Boolean = true

    /**
     * Symbols keyed by the string form of their id. setMapData rebuilds this map.
     */
    var mSymbolsHash: HashMap<String, Symbol> = HashMap()
    /**
     * Filled by processReflection for token "31": an int read from the message's data object is
     * mapped to its decimalDigits value.
     */
    var decimalDigitMap: HashMap<Int, Int> = HashMap()


    /**
     * @param url   - ip & port Format follows "ip:port"
     * */
    fun setRedisUrl(url: String, password: String) {

        // Both values must be non-empty. Otherwise the current address, password and pool stay as
        // they are.
        if (url.isNotEmpty() && password.isNotEmpty()) {
            this.redisUrl = url
            // The text before the colon becomes the host and the text after it becomes the port,
            // so "myhost:6380" gives port 6380. Input without a colon has no element at index 1
            // and throws, and a non-numeric port makes parseInt throw NumberFormatException.
            val redisUrlArray = this.redisUrl.split(":".toRegex()).toTypedArray()
            this.host = redisUrlArray[0]
            this.port = Integer.parseInt(redisUrlArray[1])

            // The old pool is dropped so that the next getPoolInstance call builds one against the
            // new host and port.
            if (pool != null) {
                pool?.close()
                pool?.destroy()
                pool = null
            }
            // The password is stored in decrypted form. If decryption throws, decryptPass returns
            // an empty string instead.
            redisPwd = decryptPass(password)
        } else {
            if (!isFetched) {
                isFetched = true
            }
        }
    }

    private var lastUpdateTime: Date? = null
    var isSubscribed = false

    // Decrypts the Base64 DES-encrypted redis password
    fun decryptPass(password: String): String {
        try {
            val spec: DESKeySpec
            spec = DESKeySpec("".toByteArray())

            // Builds a DES key from the key spec and hands it to DesEncrypter, which performs the
            // Base64 decoding and decryption.
            val keyFactory = SecretKeyFactory.getInstance("DES")

            val key: SecretKey = keyFactory.generateSecret(spec)
            val desEncrypter = DesEncrypter((key))

            //Decrypting :
            val decrypted: String = desEncrypter.decryptBase64(password)
            return decrypted
        } catch (noSuchEx: NoSuchAlgorithmException) {
            println("No Such Algorithm:" + noSuchEx.message)
        } catch (invalidKeyEx: InvalidKeyException) {
            println("Invalid Key:" + invalidKeyEx.message)
        } catch (ex: Exception) {
            println("No Such Padding:" + ex.message)
        }
        // Reached only after one of the catch blocks has printed an error.
        return ""
    }

    /**
     * Clears the subscribed flag, then closes and destroys the pool and drops the listener. The
     * next setupSubscriber call therefore creates a fresh JedisPubSub, and the next
     * getPoolInstance call creates a fresh pool.
     */
    fun releaseRedisPool() {
        isSubscribed = false
        pool?.let {
            it.close()
            it.destroy()
            pool = null
        }
        jedisPubSub = null
    }

    /**
     * This method call when user tap on logout button from Main Activity
     *
     * */
    fun unSubscribe(isLogedOut: Boolean) {
        isSubscribed = false
        // The handler thread is stopped only on logout. The subscription itself is cancelled in
        // both cases.
        if (isLogedOut) {
            handlerThread?.let {
                it.quit()
                handlerThread = null
            }
        }
        // The unsubscribe command and the pool close run on a new thread, so the caller never
        // waits on socket I/O. Android rejects network use on the main thread.
        val thread = object : Thread() {
            override fun run() {
                try {
                    jedisPubSub?.unsubscribe()
                } catch (e: Exception) {
                    Log.e("unSubscribe exception:", e.toString())
                }
                // The pool is closed but not set to null. getPoolInstance checks isClosed, so it
                // rebuilds the pool on the next use.
                pool?.close()
            }
        }
        thread.start()
    }

    /**
     * Called by setupSubscriber when a subscription is already active.
     */
    fun unSubscribe() {
        isSubscribed = false
        try {
            try {
                if (jedisPubSub != null) {
                    // Unsubscribing from both channels ends the blocking subscribe() call on the
                    // subscriber thread. That thread then returns its Jedis connection to the pool
                    // in its finally block.
                    jedisPubSub!!.unsubscribe("messageQueue", "clients_reflection")
                }
            } catch (e: Exception) {
                e.message?.let {
                    Log.e("unSubscribe exception:", it)
                }
            }
        } catch (je: JedisConnectionException) {
            je.printStackTrace()
            pool!!.destroy()
            pool = null
        }
        // With needSubscribe set, this becomes a resubscribe. isSubscribed is already false here,
        // so setupSubscriber starts a new thread instead of calling back into this method.
        if (needSubscribe) {
            // A new JedisPubSub for the new subscription: the old one's thread still reads its
            // connection until the unsubscribe is answered.
            jedisPubSub = null
            setupSubscriber()
        }

    }

    @Throws(InterruptedException::class)
    fun run() {

        // The address is resolved only while host is empty. The current server's redisUrl takes
        // priority over the values stored in preferences.
        if (this.host.isEmpty()) {
            if (ServersRepository.currentServer.redisUrl.isEmpty()) {
                setRedisUrl(
                    ATraderApp.prefs.pull(Constants.SELECTED_SERVER_REDIS_HOST, ""),
                    ATraderApp.prefs.pull(Constants.SELECTED_SERVER_REDIS_PW, "")
                )
            } else {
                setRedisUrl(ServersRepository.currentServer.redisUrl, ServersRepository.currentServer.redisPW)
            }
        }

        setupSubscriber()
    }


    /**
     * Created lazily and without locking. Every later call returns the same config object.
     */
    fun getPoolConfig(): JedisPoolConfig {
        if (config == null) {
            config = JedisPoolConfig()

            // Allows up to 128 connections. Because blockWhenExhausted is on, a borrow waits up to
            // maxWaitMillis (10 s) when all connections are in use, and only then fails.
            // testOnBorrow validates each connection before it is handed out.
            config?.maxTotal = 128
            config?.maxIdle = 128

            config?.jmxEnabled = false
            config?.blockWhenExhausted = true
            config?.testOnBorrow = true

            config?.maxWaitMillis = 10000L
            config?.numTestsPerEvictionRun = 1
            config?.minIdle = 5
        }

        return config!!
    }

    /**
     * Shows the disconnect_alert text formatted with "10". Both the OK button and a background
     * thread that sleeps 10000 ms kill the process, so the app ends within about ten seconds
     * whatever the user does.
     */
    fun showDisconnectAlert() {

        // AlertDialog.Builder needs an Activity context, and show() must run on the main thread.
        // Call this method only while an activity is in front, from the UI thread.
        val currentActivity = ATraderApp.currentActivity()
        val builder = AlertDialog.Builder(currentActivity)

        val strSession = ATraderApp.appContext.getString(R.string.disconnect_alert)
        var timeOut = "10"
        val formattedDisconnectip = String.format(strSession, "$timeOut")

        builder.setMessage(formattedDisconnectip)
                .setPositiveButton(ATraderApp.appContext.getString(R.string.btn_ok), DialogInterface.OnClickListener { dialog, id ->

                    android.os.Process.killProcess(android.os.Process.myPid())

                })
        alert = builder.create()
        alert?.show()
        object : Thread() {
            override fun run() {
                sleep(10000)
                alert?.dismiss()
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }.start()

    }

    @Throws(InterruptedException::class)
    fun getPoolInstance(): JedisPool? {
        // The pool is rebuilt when it is missing or closed. This replaces a pool closed by
        // unSubscribe(Boolean) the next time it is needed.
        synchronized(staticLock) {
            if (pool == null || pool!!.isClosed) {
                try {
                    val hostnameVerifier: HostnameVerifier = SimpleHostNameVerifier(host)
                    // The pool uses the stored host, port and decrypted password, connectTimeout
                    // as the timeout, and SSL turned off.
                    pool = JedisPool(getPoolConfig(), host, port, connectTimeout, redisPwd, false)
                } catch (e: Exception) {
                    e.printStackTrace()

                    // On a construction error, run() is called while staticLock is still held; the
                    // lock is re-entrant, so this is allowed. run() may reload the address and
                    // start another subscriber thread, which then waits for this lock. The method
                    // can still return null, and callers must handle that.
                    run()

                }

            }
        }

        return pool
    }

    var askMap = HashMap<Int, String>()
    var bidMap = HashMap<Int, String>()

    var itemChange = false

    fun setMapData(allSymbols: ArrayList<Symbol>) {
        // The map is cleared first, so it mirrors exactly the given list. When ids are duplicated,
        // the last symbol in the list wins.
        mSymbolsHash.clear()
        Log.e("", allSymbols.size.toString() + "")
        for (item in allSymbols) {
            if (mSymbolsHash.containsKey(item.id.toString()))
                mSymbolsHash.remove(item.id.toString())

            mSymbolsHash.put(item.id.toString(), item)
        }
    }


    fun setupSubscriber(): JedisPubSub? {
        // While a subscription is active, calling this cancels it through unSubscribe() and
        // returns the current listener. A new subscription is started only if needSubscribe is
        // true.
        if (isSubscribed) {
            unSubscribe()
            return jedisPubSub
        }

        // Set before the thread starts. A second call made right away therefore cancels this
        // subscription instead of opening a second one.
        isSubscribed = true

        if (jedisPubSub == null) {
            jedisPubSub = object : JedisPubSub() {
                // Each message updates lastUpdateTime and runs on the subscriber thread.
                // Reflection messages are handled inline. All other messages go to observers as
                // the raw string; Observable skips notifyObservers unless setChanged() is called
                // first.
                override fun onMessage(channel: String?, message: String?) {
                    lastUpdateTime = Date()
                    if (channel == "clients_reflection") {
                        processReflection(message)
                    } else {
                        setChanged()
                        notifyObservers(message)
                    }
                }
            }
        }
        /** trying to give suscriber socket its own thread
         */
        Thread(Runnable {
            // Borrows one pooled connection. subscribe() blocks until every channel is
            // unsubscribed or the connection fails. If getPoolInstance returns null, the !!
            // throws, and the exception is only logged. The finally block always returns the
            // connection to the pool.
            var jedis: Jedis? = null
            try {
                jedis = getPoolInstance()!!.resource
                Log.e("Connecting", "Connecting")
                jedis?.subscribe(jedisPubSub, "messageQueue", "clients_reflection")
                Log.e("subscribing", "subscribing")
                Log.e("subscribe returned", "closing down")

            } catch (ex: Exception) {
                Log.e(">>> OH NOES Sub - ", ex.message.toString())
            } finally {
                jedis?.close()
            }

        }, "subscriberThread").start()

        return jedisPubSub
    }


    fun startLoginActivity() {
        // Works only when the current activity is a MainActivity. Any other activity type makes
        // the cast throw ClassCastException, and a null activity does nothing.
        val currentActivity: Activity? = ATraderApp.currentActivity()
        if (currentActivity != null) {
            val mainActivity = currentActivity as MainActivity
            mainActivity.openActivityWithFinish(LoginActivity::class.java, true)

        }
    }


    fun processReflection(msg: String?) {
        // A null message is ignored. Malformed JSON, missing keys or non-numeric amounts throw,
        // and the catch at the end only logs the error.
        if (msg != null) {
            try {
                val jsonObject = JSONObject(msg)
                // Messages without both FUNCTION_TOKEN and AFFECTED_ID are dropped without any
                // log.
                val isResponseValid =
                    jsonObject.has("FUNCTION_TOKEN") && jsonObject.has(
                        "AFFECTED_ID"
                    )

                if (isResponseValid) {
                    val functionActionToken =
                        jsonObject.getString("FUNCTION_TOKEN")
                    val affectedUniqueID =
                        jsonObject.getString("AFFECTED_ID")
                    //    it is decimal digit
                    if (functionActionToken.equals(
                            "31",
                            true
                        )
                    ) {
                        // Token "31" is applied whatever AFFECTED_ID holds. A repeated key
                        // overwrites the earlier digit count.
                        decimalDigitMap.put(
                            jsonObject.getJSONObject("data").getInt(""),
                            jsonObject.getJSONObject("data").getInt("decimalDigits")
                        )

                    } else {
                        // All other tokens are applied only when AFFECTED_ID equals the logged-in
                        // user id, compared case-insensitively.
                        if (affectedUniqueID.equals(
                                AppManager.getInstance().loggedInUserId,
                                true
                            )
                        ) {
                            // The transaction type decides which field changes: types 1 and 5 use
                            // balance, types 3 and 4 use credit. Unknown types or tokens leave mFs
                            // unchanged.
                            val mFs: FinancialStanding = FSRepository.mFs

                            //    Check the Function Token for WHAT ACTION is Required
                            //    1. Deposit FT_DEPOSIT = 11
                            if (functionActionToken.equals(
                                    "11",
                                    true
                                )
                            ) {

                                // Token 11 applies trxAmount directly: types 1, 5 and 3 add it,
                                // and types 2 and 4 subtract it. For example, type 2 with
                                // trxAmount "250.5" and a balance of 1000 leaves 749.5.
                                val jsonData = jsonObject.getJSONObject("data")
                                val strTranAmount = jsonData.getString("trxAmount")
                                val strTranType = jsonData.getString("")

                                if (strTranType.equals(
                                        "1",
                                        true
                                    )
                                ) {
                                    //   It meas Use CashBalance in DIPOSIT/ WITHDRAWAL/ DIV/ INT_RECEIVED
                                    mFs.balance += strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "2",
                                        true
                                    )
                                ) {
                                    //  means Withdraw Occurres
                                    mFs.balance -= strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "5",
                                        true
                                    )
                                ) {
                                    //  means Treated as Cash
                                    mFs.balance += strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "3",
                                        true
                                    )
                                ) {
                                    //  means Use TotalCredit AS DIPOSIT/ WITHDRAWAL/ DIV/ INT_RECEIVED
                                    mFs.credit += strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "4",
                                        true
                                    )
                                ) {
                                    //  means Credit To COMMISSIONS
                                    mFs.credit -= strTranAmount.toDouble()
                                }

                            } else if (functionActionToken.equals(
                                    "12",
                                    true
                                )
                            ) {

                                //    2. Update Deposit FT_UPDATE_DEPOSIT = 12
                                val jsonData = jsonObject.getJSONObject("data")
                                // Token 12 applies only the change from trxPrevousAmount to
                                // trxAmount, with the same signs as token 11. For example, type 1
                                // with amount 300 and previous amount 200 raises the balance by
                                // 100. Type 2 with the same numbers lowers it by 100.
                                val strTranAmount =
                                    jsonData.getString("trxAmount")
                                val strPreviousAmount =
                                    jsonData.getString("trxPrevousAmount")
                                val strTranType =
                                    jsonData.getString("")

                                if (strTranType.equals(
                                        "1",
                                        true
                                    )
                                ) {
                                    mFs.balance += strTranAmount.toDouble() - strPreviousAmount.toDouble()
                                } else if (strTranType.equals(
                                        "2",
                                        true
                                    )
                                ) {
                                    //  means Update Withdraw Occurres
                                    mFs.balance -= (strTranAmount.toDouble() - strPreviousAmount.toDouble())
                                } else if (strTranType.equals(
                                        "5",
                                        true
                                    )
                                ) {
                                    //  means Treated as Cash
                                    mFs.balance += strTranAmount.toDouble() - strPreviousAmount.toDouble()
                                } else if (strTranType.equals(
                                        "3",
                                        true
                                    )
                                ) {
                                    //  means Use TotalCredit AS DIPOSIT/ WITHDRAWAL/ DIV/ INT_RECEIVED
                                    mFs.credit += strTranAmount.toDouble() - strPreviousAmount.toDouble()
                                } else if (strTranType.equals(
                                        "4",
                                        true
                                    )
                                ) {
                                    //  means Credit To COMMISSIONS
                                    mFs.credit -= strTranAmount.toDouble() - strPreviousAmount.toDouble()
                                }

                            } else if (functionActionToken.equals(
                                    "13",
                                    true
                                )
                            ) {
                                //   3. Reduce Deposit FT_REDUCE_DEPOSIT = 13

                                val jsonData = jsonObject.getJSONObject("data")
                                // Token 13 reverses token 11 for every type: types 1, 5 and 3
                                // subtract trxAmount, and types 2 and 4 add it. For example, type
                                // 4 with amount 50 raises credit by 50.
                                val strTranAmount =
                                    jsonData.getString("trxAmount")
                                val strTranType =
                                    jsonData.getString("")

                                if (strTranType.equals(
                                        "1",
                                        true
                                    )
                                ) {
                                    //   It meas Use CashBalance in DIPOSIT/ WITHDRAWAL/ DIV/ INT_RECEIVED
                                    mFs.balance -= strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "2",
                                        true
                                    )
                                ) {
                                    //  means Withdraw Occurres
                                    mFs.balance += strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "5",
                                        true
                                    )
                                ) {
                                    //  means Treated as Cash
                                    mFs.balance -= strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "3",
                                        true
                                    )
                                ) {
                                    //  means Use TotalCredit AS DIPOSIT/ WITHDRAWAL/ DIV/ INT_RECEIVED
                                    mFs.credit -= strTranAmount.toDouble()
                                } else if (strTranType.equals(
                                        "4",
                                        true
                                    )
                                ) {
                                    //  means Credit To COMMISSIONS
                                    mFs.credit += strTranAmount.toDouble()
                                }
                            }

                            // Stores the adjusted standing back in FSRepository once the token and
                            // type branches have run.
                            FSRepository.mFs = mFs
                        }
                    }
                }
            } catch (error: Exception) {
                Log.e("jediserror", "" + error)
            }
        }
    }
}
