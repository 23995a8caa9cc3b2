/*
 * Builds the quotes screen's symbol list from SymbolsRepository, keeping only symbols with
 * currencyTypeId 1 and marking each selected one as checked. Normally the selection comes from ids
 * saved in preferences under SYMBOL_IDS, or the first 20 symbols if none are saved, and it is
 * written back. In favourites mode it comes from ids saved under the logged-in user's id and is
 * not written back. The constructor runs with isFavList false, so favourites mode needs a later
 * initSymbolsList call. update reposts the list only when isEditing is false.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.SymbolsRepository
import java.util.Observable
import java.util.Observer
import kotlin.math.min

class QuotesViewModel() : ViewModel(), Observer {

    private var mSymbolList: MutableLiveData<List<Symbol>> = MutableLiveData(listOf())
    private var mSymbols = ArrayList<Symbol>()
    private var mAllSymbols = ArrayList<Symbol>()
    var isEditing = false
    var isFavList = false

    val symbolsList: MutableLiveData<List<Symbol>>
        get() {
            return mSymbolList
        }

    init {
        initSymbolsList()
    }

    fun initSymbolsList() {
        mSymbols.clear()

        mAllSymbols =
            SymbolsRepository.getSymbolsList().filter { it.currencyTypeId == 1 } as ArrayList
        var savedSymbolsIds = ATraderApp.prefs.pull(Constants.SYMBOL_IDS, "")
        if (!isFavList) {
            val ids = savedSymbolsIds.split(Constants.STRING_SEPARATOR).toCollection(ArrayList())
            // Splitting an empty string gives one empty element, so the list is emptied to avoid
            // treating it as an id.
            if (savedSymbolsIds == "") ids.clear()
            if (savedSymbolsIds.isEmpty()) {
                // Nothing saved yet: preselect up to the first 20 symbols
                for (i in 0 until min(mAllSymbols.size, 20)) {
                    val symbol = mAllSymbols[i]
                    if (symbol.currencyTypeId != 1) continue
                    symbol.checked = true
                    mSymbols.add(symbol)
                }
            } else ids.forEach {
                // Empty entries are skipped and ids with no matching symbol are dropped, so the
                // value pushed back below holds only ids that still exist.
                if (it.isNotEmpty()) mAllSymbols.find { symbol -> symbol.id == it.toInt() }
                    ?.let { symbol ->
                        symbol.checked = true
                        mSymbols.add(symbol)
                    }
            }
            ATraderApp.prefs.push(
                Constants.SYMBOL_IDS,
                mSymbols.map { symbol -> symbol.id.toString() }.joinToString(Constants.STRING_SEPARATOR)
            )
        } else {
            savedSymbolsIds = ATraderApp.prefs.pull(
                AppManager.getInstance().loggedInUserId.toString(),
                ""
            )
            val ids = savedSymbolsIds.split(Constants.STRING_SEPARATOR).toCollection(ArrayList())
            if (savedSymbolsIds == "") ids.clear()
            ids.forEach {
                mAllSymbols.find { symbol -> symbol.id == it.toInt() }?.let { symbol ->
                    symbol.checked = true
                    mSymbols.add(symbol)
                }
            }
        }

        mSymbolList.value = mSymbols
    }

    override fun update(o: Observable?, arg: Any?) {
        if (!isEditing) {
            // postValue allows this to be called from any thread.
            mSymbolList.postValue(mSymbols)
        }
    }
}
