package com.lanredor.starbull.data.model

/**
 * An entry of the server directory. The list screen also uses blank entries as section headers
 * (showSeparatorLines, and canShowRecommendText for the recommended section).
 */
class Server(
    var showSeparatorLines: Boolean = false,
    var canShowRecommendText: Boolean = false
) {
    @get:JvmName("companyNameValue")
    var companyName: String = ""
    var companyLogo: String = ""
    var companyFacebook: String = ""
    var keywordsList: List<String> = emptyList()

    /** Base URL of the broker API. */
    var serverUrl: String = ""

    /** Redis "host:port" and its password (Base64 of the DES-encrypted text). */
    var redisUrl: String = ""
    var redisPW: String = ""

    var realAccountURL: String = ""

    /** Parent user of demo accounts; "-1" means no demo registration. */
    var demoParentUserID: String = "-1"

    var afterLoginMessage: String = ""
    var defaultMobileUpdateFrequency: Int = 0
    var androidUpdateForce: Boolean = false
    var hideMilliseconds: Boolean = true
    var hideBuyStopSellStop: Boolean = false

    @get:JvmName("officeAsGroupValue")
    var officeAsGroup: Boolean = false
    var commissionAsPremium: Boolean = false
    var creditTransferOnly: Boolean = false
    var hideSLTP: Boolean = false
    var hideMarketTradingCloseTab: Boolean = false
    var hideTotalCommissions: Boolean = false
    var showCloseItems: Boolean = false
    var showNetDealsCloseItems: Boolean = false

    /** Name of the symbol the chart opens with; empty lets the app choose. */
    private var chartScript: String = ""

    @Transient
    var selected: Boolean = false

    @set:JvmName("setSelectedFlag")
    var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    val isHeader: Boolean
        get() = showSeparatorLines

    val isRecommend: Boolean
        get() = canShowRecommendText

    fun getCompanyName(): String = companyName

    fun getOfficeAsGroup(): Boolean = officeAsGroup

    fun getChartScript(): String = chartScript
}
