package com.lanredor.starbull.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Reports changes of the default network through [result], from the connectivity thread.
 * The system service is looked up only in register(), so this can be built as a property
 * initializer of an activity, before the activity has a base context.
 */
class NetworkMonitorUtil(private val context: Context) {

    var result: ((isAvailable: Boolean, type: ConnectionType?) -> Unit) = { _, _ -> }

    private var connectivityManager: ConnectivityManager? = null
    private var isRegistered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = connectivityManager?.getNetworkCapabilities(network)
            result(true, connectionTypeOf(capabilities))
        }

        override fun onLost(network: Network) {
            result(false, ConnectionType.NotAvailable)
        }
    }

    /**
     * Registering twice is ignored, so it may be called from both onStart and onResume.
     */
    fun register() {
        if (isRegistered) return
        val manager = connectivityManager
            ?: (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .also { connectivityManager = it }
        manager.registerDefaultNetworkCallback(networkCallback)
        isRegistered = true
    }

    fun unregister() {
        if (!isRegistered) return
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        isRegistered = false
    }

    private fun connectionTypeOf(capabilities: NetworkCapabilities?): ConnectionType? {
        return when {
            capabilities == null -> null
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.Wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.Cellular
            else -> null
        }
    }
}
