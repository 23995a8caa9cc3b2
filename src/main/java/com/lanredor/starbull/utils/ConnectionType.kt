package com.lanredor.starbull.utils

/**
 * The kind of network NetworkMonitorUtil reports.
 */
enum class ConnectionType {
    Wifi,
    Cellular,
    NotAvailable
}
