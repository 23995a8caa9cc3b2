/*
 * Keeps the app's trading symbols in three places: in memory, in a Realm store, and as chosen ids
 * in preferences. getSymbols fetches the list over the network and keeps only the used symbols. It
 * also fills the JedisClient hash, sets the logged-in user's base currency, persists the list
 * through setSymbolsToDb and then starts further requests. getSymbolsList rebuilds the in-memory
 * list from Realm when it is empty, so the stored copy fills in until a fetch succeeds.
 */
package com.lanredor.starbull.data.repository

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.realm.SymbolRealm
import com.lanredor.starbull.data.model.response.GetSymbolsResponse
import io.realm.Realm
import io.realm.RealmResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SymbolsRepository {

    /**
     * Replaced with each successful response and then trimmed to used symbols; getSymbolsList
     * appends to it when rebuilding from Realm.
     */
    var mSymbolsList = ArrayList<Symbol>()
    private lateinit var mGetSymbolsCall :Call<GetSymbolsResponse>

    private val symbolsResponse: MutableLiveData<GetSymbolsResponse> = MutableLiveData()
    /**
     * Shared by setSymbolsToDb and its success callback, which closes it; a second call before
     * that callback runs reassigns it.
     */
    private lateinit var realm: Realm

    fun getSymbols (callback : RequestCallBack){

        mGetSymbolsCall =  RetrofitClient.getApiInterface().symbols
        mGetSymbolsCall.enqueue(object :Callback<GetSymbolsResponse>{
            override fun onResponse(call: Call<GetSymbolsResponse>, response: Response<GetSymbolsResponse>) {
                // Only 200 and 201 count as success; any other code, including other 2xx codes,
                // goes to showError with the error body text.
                if (response.code() == 200 || response.code() == 201 ){

                    if (response.body()?.data != null){

                        if (response.body() != null){
                            mSymbolsList = response.body()!!.data  as ArrayList<Symbol>
                        }

                        // Emptied before refilling so that ids no longer in use do not linger from
                        // an earlier response.
                        JedisClient.mSymbolsHash.clear()

                        // Symbols that are not in use are collected here and dropped from the list
                        val unusedSymbols :MutableList<Symbol> = ArrayList()

                        for (symbol :Symbol in mSymbolsList){

                            if (symbol.used){
                                symbol.refreshBidAskValues()
                                symbol.formatTime()
                                JedisClient.mSymbolsHash[symbol.id.toString()] = symbol
                            }else{
                                unusedSymbols.add(symbol)
                            }

                            // Checked for every symbol, used or not, so an unused symbol can still
                            // become the base currency even though it is then removed from the
                            // list.
                            if (symbol.id ==  AppManager.getInstance().loggedUserCurrencyId.toInt()){
                                AppManager.getInstance().loggedInUserBaseCurrency = symbol
                            }
                        }

                        // Removal waits until after the loop because removing from mSymbolsList
                        // while iterating it would throw ConcurrentModificationException.
                        for (symbol :Symbol in unusedSymbols){
                            mSymbolsList.remove(symbol)
                        }

                        unusedSymbols.clear()

                        // Runs only when the body carried data: the trimmed list is persisted
                        // first, then the souk-item and mail requests start.
                        setSymbolsToDb()
                        SoukItemRepository.getSoukItems()
                        MailRepository.getMailLastMonth()
                    }

                    // Called for any 200/201 response, even one without data; this method never
                    // invokes callback on success itself, so the caller hears back only through
                    // this request or through showError.
                    FSRepository.getFinancialStanding(callback)


                }else  {
                    AppManager.getInstance().showError(response.errorBody()?.string(), callback)
                }
            }

            override fun onFailure(call: Call<GetSymbolsResponse>, t: Throwable) {
                AppManager.getInstance().showError(t,callback)
            }
        } )
    }

    fun sortSymbols (){
    }

    /**
     * Returns the cached list when it has entries; otherwise reads every stored SymbolRealm and
     * appends a rebuilt Symbol for each. With an empty store it returns an empty list and queries
     * Realm again on the next call.
     */
    fun getSymbolsList(): ArrayList<Symbol>{
        if (mSymbolsList.size > 0){
            return mSymbolsList
        }
        val realm = Realm.getDefaultInstance()
        val results: RealmResults<SymbolRealm> = realm.where(SymbolRealm::class.java).findAll()
        for (symbolRealm in results) {
            val s :Symbol = Symbol()
            s.amountUnitId = symbolRealm.amountUnitId
            s.contractSize = symbolRealm.contractSize
            s.directCalculation = symbolRealm.directCalculation
            s.askChangeStatus = s.changeStatusFromInt (symbolRealm.askStatus)
            s.bidChangeStatus = s.changeStatusFromInt (symbolRealm.bidStatus)
            s.refDirectCalculation = symbolRealm.refDirectCalculation
            // ask and bid are taken from the spread values because setSymbolsToDb stores only
            // those, not the raw prices.
            s.ask = symbolRealm.askWithSpread
            s.bid = symbolRealm.bidWithSpread
            s.askWithSpread = symbolRealm.askWithSpread
            s.bidWithSpread = symbolRealm.bidWithSpread
            s.high = symbolRealm.high
            s.low = symbolRealm.low
            s.decimalDigits = symbolRealm.decimalDigits
            s.description = symbolRealm.description
            s.expiryDate = symbolRealm.expiryDate
            s.id = symbolRealm.id
            s.time = symbolRealm.timeString
            s.name = symbolRealm.name
            s.referenceCurrencyId = symbolRealm.refSymbolID
            s.spreadFromBid = symbolRealm.spreadFromBid
            s.currencyTypeId = symbolRealm.currencyTypeId
            s.parentId = symbolRealm.parentId
            s.open = symbolRealm.open
            s.close = symbolRealm.close
            s.lastPrice = symbolRealm.lastPrice
            // Net change is computed only for currency type 1, the same type
            // setSymbolsToSharedPref filters on.
            if (s.currencyTypeId == 1){
                s.setNetChange()
            }
            mSymbolsList.add(s)
        }
        realm.close()
        return mSymbolsList
    }

    /**
     * Searches only the in-memory list, with no Realm fallback, and returns null when nothing
     * matches; the name lookup below ignores case.
     */
    fun getSymbolById(id: Int): Symbol?{
        return mSymbolsList.find { it.id == id }
    }
    fun getSymbolByName(name: String): Symbol?{
        return mSymbolsList.find { it.name.equals(name, true) }
    }


    /**
     * Splitting an empty string yields one empty element, so without the check the stored default
     * would become a list holding one blank id. Two ids joined by the separator come back as a
     * two-element list.
     */
    fun getSymbolIdsFromPref():ArrayList<String>{
        val ids = ATraderApp.prefs.pull(Constants.SYMBOL_IDS, "")
        val list = ids.split(Constants.STRING_SEPARATOR).toCollection(arrayListOf<String>())
        if (ids.equals("")){
            list.clear()
        }
        return list
    }

    fun setSymbolsToSharedPref (){
        // Only checked symbols of currency type 1 are saved; an empty selection stores an empty
        // string, which getSymbolIdsFromPref reads back as an empty list.
        var selectedSymbols : ArrayList<Symbol> = mSymbolsList.filter { it.isChecked && it.currencyTypeId == 1 }.toMutableList() as ArrayList<Symbol>
        var idList = selectedSymbols.map { it.id.toString() }.toCollection(arrayListOf<String>())

        ATraderApp.prefs.push(Constants.SYMBOL_IDS, idList.joinToString(Constants.STRING_SEPARATOR))

    }

    fun setSymbolsToDb() {
        realm = Realm.getDefaultInstance()
        val list = ArrayList<SymbolRealm>()
        for (s in mSymbolsList) {
            val realmType = SymbolRealm()
            realmType.amountUnitId = s.amountUnitId
            realmType.contractSize = s.contractSize
            // Change statuses are stored as their value ints and restored with changeStatusFromInt
            // in getSymbolsList.
            realmType.askStatus = (s.askChangeStatus.value)
            realmType.decimalDigits = s.decimalDigits
            realmType.bidStatus = (s.bidChangeStatus.value)
            realmType.directCalculation = s.directCalculation
            realmType.refDirectCalculation = s.refDirectCalculation
            realmType.askWithSpread = s.askWithSpread
            realmType.bidWithSpread = s.bidWithSpread
            realmType.high = s.high
            realmType.low = s.low
            realmType.description = s.description
            realmType.expiryDate = s.expiryDate
            realmType.id = s.id
            realmType.name = s.name
            realmType.timeString = s.time
            realmType.refSymbolID = s.referenceCurrencyId
            realmType.spreadFromBid = s.spreadFromBid
            realmType.currencyTypeId = s.currencyTypeId
            realmType.parentId = s.parentId
            realmType.open = s.open
            realmType.close = s.close
            realmType.lastPrice = s.lastPrice

            // contains uses SymbolRealm's equals, so duplicates are skipped only as far as that
            // equality recognizes them.
            if (!list.contains(realmType)) {
                list.add(realmType)
            }
        }
        // Replace all stored symbols with the current list
        realm.executeTransactionAsync ( Realm.Transaction {
            // Deleting everything before inserting means that symbols missing from the current
            // list do not survive in the store.
            val result: RealmResults<SymbolRealm> = it.where(SymbolRealm::class.java).findAll()
            result.deleteAllFromRealm()
            it.insertOrUpdate(list)
        }, Realm.Transaction.OnSuccess {
                run {
                    Log.e("Realm:", realm.where(SymbolRealm::class.java).count().toString())
                    realm.close()
                }
        })
    }


}
