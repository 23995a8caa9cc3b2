/*
 * Holds the chart state shared across the app: the selected chart symbol and the candles last
 * fetched. getChartData requests candles over Retrofit. On a 200 or 201 reply it replaces
 * candleList, posts a chart-data notification and calls the callback; other replies and failures
 * go to AppManager.showError. Assigning chartSymbolName looks the symbol up and updates
 * chartSymbol and chartSymbolId. setChartSymbol picks the name from the server's chart script or
 * the stored symbol ids, and resolvedChartSymbolName runs it only while the name is empty.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Candle
import com.lanredor.starbull.data.model.ChartSymbol
import com.lanredor.starbull.data.model.ChartSymbols
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.response.GetChartResponse
import com.lanredor.starbull.utils.NotificationService
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ChartDataRepository {

    /**
     * Each getChartData call overwrites this with the newest request.
     */
    private lateinit var mGetChartCall: Call<GetChartResponse>

    var candleList = ArrayList<Candle>()

    var chartSymbol = Symbol()


    /**
     * Used until chartSymbolName is first assigned; the setter then derives it from chartSymbol.
     */
    var chartSymbolId = "532"
    var chartSymbolName:String = ""
        set(value) {
            field = value
            // If no symbol matches, chartSymbol keeps its previous value, so the id below is reset
            // to that older symbol's id.
            val symbol = SymbolsRepository.getSymbolByName(value)
            if (symbol != null){
                chartSymbol = symbol
            }
            chartSymbolId = chartSymbol.id.toString()
        }

    fun getChartData(currencyId : String, period : String, offsetDate : String, limit : String, withCandle : Boolean, callBack: RequestCallBack) {

        mGetChartCall = RetrofitClient.getApiInterface().getChartData(currencyId, "bid", period, offsetDate, limit, withCandle)
        mGetChartCall.enqueue(object : Callback<GetChartResponse> {
            override fun onResponse(call: Call<GetChartResponse>, response: Response<GetChartResponse>) {

                when {
                    response.code() == 200 || response.code() == 201 -> {
                        // Cleared before adding, so a reply whose data is null leaves the list
                        // empty yet still counts as success.
                        candleList.clear()
                        response.body()?.data?.let { candleList.addAll(it) }
                        NotificationService.getInstance().postNotification(Constants.GET_CHARTDATA_NOTIFICATION,"")
                        callBack.onSuccess()
                    }
                    else -> {
                        AppManager.getInstance()
                            .showError(response.errorBody()?.string(), callBack)
                    }
                }
            }

            override fun onFailure(call: Call<GetChartResponse>, t: Throwable) {
                AppManager.getInstance().showError(t, callBack)

            }
        })
    }

   fun setChartSymbol(){
       if(ServersRepository.currentServer.getChartScript().isEmpty()) {
           val symbolsList = SymbolsRepository.getSymbolsList()
           val selectedSymbolIdsStr = ATraderApp.prefs.pull(Constants.SYMBOL_IDS, "")

           val selectedSymbolIds = selectedSymbolIdsStr.split(Constants.STRING_SEPARATOR)

           // Splitting an empty string yields one empty element, not an empty list, so the string
           // comparison is what catches a missing preference.
           if (selectedSymbolIdsStr == "" || selectedSymbolIds.isEmpty()) {
               chartSymbolName = "Gold Gram"
               return
           } else {
               // The first stored symbol id decides the chart symbol
               val symbol = symbolsList.find { symbol ->
                   symbol.id == selectedSymbolIds.first().toInt()
               }
               // With no matching id, chartSymbolName is left as it was, possibly still empty.
               if (symbol != null) {
                   chartSymbolName = symbol.name
               }
           }
       }else{
           chartSymbolName = ServersRepository.currentServer.getChartScript()
       }
   }
    fun resolvedChartSymbolName():String{
        // If setChartSymbol finds nothing, the empty name is returned as is.
        if (chartSymbolName.isEmpty()){
            setChartSymbol()
        }
        return chartSymbolName
    }
    fun getSymbols() : ArrayList<Symbol> {
        val symbolList: ArrayList<Symbol> = ArrayList()
        val dbSymbols = SymbolsRepository.getSymbolsList()

        for (symbol in dbSymbols){
            // Only symbols with currencyTypeId 1 are offered to the chart.
            if (symbol.currencyTypeId == 1){
                symbolList.add(symbol)
            }
        }

        // Sorted by name with plain, case-sensitive string ordering.
        symbolList.sortBy {
            it.name
        }

        return symbolList
    }

    fun getSymbolJsonData() : String {
        val symbols =  ChartDataRepository.getSymbols()
        val gson = GsonBuilder().create()

        val list = ArrayList<ChartSymbol>()
        for (symbol in symbols) {
            list.add(ChartSymbol(symbol.name, symbol.decimalDigits))
        }
        // The list is encoded to a JSON string first, then wrapped and encoded again, so it
        // appears as an escaped string inside the outer JSON.
        val listStr = gson.toJson(list)
        return gson.toJson(ChartSymbols(listStr))
    }

}
