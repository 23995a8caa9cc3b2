/*
 * Drives a drill-down picker over the full symbol list from SymbolsRepository. It first shows
 * top-level entries. Tapping a currencyTypeId 2 entry opens its children as a new level, and
 * tapping any other entry marks it checked and appends its id to the SYMBOL_IDS preference.
 * page_count tracks the current level, and mSymbolsListMap keeps a copy of each level's list so an
 * empty filter query or onBackPressed can restore it. symbolList is the working list pushed to
 * mList, and isEmptyGroup hides entries with nothing left to add.
 */
package com.lanredor.starbull.view.viewmodel

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.interfaces.GroupItemClickListener

import java.util.ArrayList
import java.util.HashMap

class AddSymbolViewModel(private val app : Application) : AndroidViewModel(app) , GroupItemClickListener {

    private val mList = MutableLiveData<List<Symbol>>()
    fun shownSymbols() : MutableLiveData<List<Symbol>> {
        return mList
    }

    private val mAllSymbols = SymbolsRepository.getSymbolsList()
    /**
     * Index of the level currently shown: 0 is the top level, each opened group adds one and
     * onBackPressed subtracts one.
     */
    var page_count = 0
    val ALL_SCRIPT_ID = 1
    var symbolList = ArrayList<Symbol>()
    // Snapshot of the shown list for each navigation level
    var mSymbolsListMap = HashMap<Int,ArrayList<Symbol>>()

    init {
        mList.value = emptyList()

        // Keeps entries whose parent is not in the list or is ALL_SCRIPT_ID, skipping
        // ALL_SCRIPT_ID itself, duplicates and empty groups; for example, a symbol with parentId 1
        // is shown even though id 1 exists.
        mAllSymbols.forEach { symbol ->
            if (!isEmptyGroup(symbol) && (!containsParentId(mAllSymbols, symbol.parentId) || symbol.parentId == ALL_SCRIPT_ID) && !symbolList.contains(symbol) && symbol.id != ALL_SCRIPT_ID){
                symbolList.add(symbol)
            }
        }
        val snapshot = ArrayList<Symbol>()
        snapshot.addAll(symbolList)
        mSymbolsListMap[page_count] = snapshot
        this.mList.value = symbolList
    }

    private fun containsParentId(symbolList: ArrayList<Symbol>, parentId: Int): Boolean {
        return symbolList.any { it.id == parentId }
    }

    /**
     * Returns false as soon as the symbol, or any direct child, is an unchecked currencyTypeId 1
     * entry, or a child group is non-empty by recursion; returns inside the inline forEach leave
     * this method. All-checked children give true, and an exception gives false.
     */
    private fun isEmptyGroup(symbol: Symbol): Boolean {
        var result = true
        try {
            val id : Int = symbol.id
            val currencyType = symbol.currencyTypeId
            if (currencyType == 1 && !symbol.isChecked) {
                return false
            }
            mAllSymbols.forEach { mSymbol ->

                val mCurrencyType = mSymbol.currencyTypeId
                if (id == mSymbol.parentId && id != mSymbol.id) {

                    if (mCurrencyType == 1 && !mSymbol.isChecked) {
                        return false
                    }
                    if ( mCurrencyType == 2 && !isEmptyGroup(mSymbol)) {
                        return false
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e("ERROR::", "error==" + e.message)
            result = false
        }
        return result
    }


    private fun setGroupSymbols(mId: Int) {

        symbolList.clear()
        page_count++
        mAllSymbols.forEach { symbol ->

            val id : Int = symbol.id
            val parentId = symbol.parentId
            val currencyType = symbol.currencyTypeId
            // Marks every group in the full list as checked, which lets child groups pass the
            // second branch below.
            if ((currencyType == 2)) symbol.isChecked = true

            if (id != mId && parentId == mId && !symbolList.contains(symbol) && !isEmptyGroup(symbol)) {
                when {
                    (currencyType == 1 && !symbol.isChecked) -> symbolList.add(symbol)
                    ((currencyType == 2 && symbol.isChecked) && !symbolList.contains(symbol)) -> symbolList.add(symbol)
                }
            }
        }

        val snapshot = ArrayList<Symbol>()
        snapshot.addAll(symbolList)
        mSymbolsListMap[page_count] = snapshot
        mList.value = snapshot
    }

    /**
     * An empty query restores the current level's saved list (which must exist). Otherwise it
     * searches all symbols at any level, case-insensitively, for unchecked currencyTypeId 1
     * entries.
     */
    fun filterSymbols(query: String) {

        symbolList.clear()
        if (query.isEmpty()) {
            symbolList.addAll(mSymbolsListMap.get(page_count)!!)
            mList.value = mSymbolsListMap.get(page_count)
        } else {
            symbolList = mAllSymbols.filterTo(ArrayList()) {
                it.name.lowercase().contains(query.lowercase()) && it.currencyTypeId == 1 && !it.isChecked
            }
            mList.value = symbolList
        }
    }


    fun onBackPressed() {
        symbolList.clear()
        // Stepping back from level 0 leaves page_count at -1 and shows an empty list.
        val snapshot: ArrayList<Symbol> = if (--page_count >= 0) mSymbolsListMap.get(page_count)!! else ArrayList()
        symbolList.addAll(snapshot)
        this.mList.value = snapshot
    }

    override fun onCellClickListener(symbol: Symbol) {
            if (symbol.currencyTypeId == 2) {
                setGroupSymbols(symbol.id)
            } else {
                symbol.isChecked = true
                var symbolIdsStr = ATraderApp.prefs
                    .pull(Constants.SYMBOL_IDS, "")
                // The id is appended after a separator, so an empty stored value yields the
                // separator followed by the id.
                symbolIdsStr += Constants.STRING_SEPARATOR+symbol.id
                ATraderApp.prefs.push(Constants.SYMBOL_IDS, symbolIdsStr)
                Toast.makeText(ATraderApp.appContext, ATraderApp.appContext.getString(R.string.script_added),
                    Toast.LENGTH_SHORT).show()
            }
            symbolList.remove(symbol)
            mList.value = symbolList
    }
}
