package com.lanredor.starbull.data

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Accepts only the given host name (case-insensitive).
 */
class SimpleHostNameVerifier(private val host: String) : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean = host.equals(hostname, ignoreCase = true)
}
