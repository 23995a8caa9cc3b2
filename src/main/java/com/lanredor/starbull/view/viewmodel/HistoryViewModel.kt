/*
 * Holds the trade history screen's state. getHistory asks HistoryRepository for records between
 * two dates, and on success setHistoryList filters them by the types enabled in typeHash and sorts
 * them into the observed history list. The type filter is loaded from preferences when the
 * ViewModel is built and is written back after the dialog's Done button. showFilterDialog edits a
 * copy, dialogType, so checkbox changes take effect only on Done and Cancel leaves typeHash as it
 * was. Progress and error LiveData report the request's state to the observer.
 */
package com.lanredor.starbull.view.viewmodel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.History
import com.lanredor.starbull.data.repository.HistoryRepository
import com.lanredor.starbull.databinding.PopupHistoryTypeBinding

class HistoryViewModel : ViewModel() {

    var selectedPeriod = 0
    /**
     * Backing LiveData for the filtered, sorted list; init sets it to an empty list, so observers
     * get an empty list before the first load.
     */
    private var mHistoryList = MutableLiveData<List<History>>()
    fun historyList() = mHistoryList
    val mShowProgressBar: MutableLiveData<Boolean> = MutableLiveData(true)

    val mShowApiError: MutableLiveData<String?> = MutableLiveData()

    /**
     * Unfiltered records from the last successful request; setHistoryList reads these, so
     * refiltering after a filter change needs no new request.
     */
    var mHistories = arrayListOf<History>()
    var typeHash = HashMap<Int, Boolean>() // 0 - all -- 1 - o. positions -- 2 - positions -- 3 - money -- 4 - entry -- 5 - sl/tp
    var dialogType = HashMap<Int, Boolean>() // 0 - all -- 1 - o. positions -- 2 - positions -- 3 - money -- 4 - entry -- 5 - sl/tp

    init {
        mHistoryList.value = emptyList()
        setTypeHash()
    }

    /**
     * Restores typeHash from a "|"-separated string of booleans, one per key by position. With
     * nothing saved, the defaults hide key 1 and show the rest: "true|false|true|true|true|true"
     * gives {0=true, 1=false, 2=true, ...}. Any token other than "true" (in any case) becomes
     * false, and a saved string with fewer than six tokens leaves the later keys absent.
     */
    private fun setTypeHash() {
        val savedHash = ATraderApp.prefs.pull(Constants.HISTORY_FILTER, "")
        val defHash = arrayListOf("true","false","true","true","true","true")
        val filterList = if (savedHash.isNullOrEmpty()) defHash
        else savedHash.split("|").toCollection(ArrayList())
        filterList.forEachIndexed { i, flag -> typeHash[i]=flag.toBoolean() }
    }

    /**
     * Writes typeHash back in ascending key order, so position i in the string is key i again when
     * setTypeHash reads it.
     */
    private fun storeFilter() {
        val filterList = arrayListOf<String>()
        // add(key, value) inserts at index key; with keys 0..5 visited in sorted order, each
        // insert lands at the end of the list.
        typeHash.toSortedMap().forEach { filterList.add(it.key,it.value.toString()) }
        ATraderApp.prefs.push(Constants.HISTORY_FILTER, filterList.joinToString("|"))
    }

    /**
     * Raises the progress flag, then replaces mHistories only on success. On failure the previous
     * records and list stay, and the throwable's message, which may be null, goes to
     * mShowApiError.
     */
    fun getHistory(fromDate: String, toDate: String) {
        mShowProgressBar.value = true
        HistoryRepository.getHistories(fromDate, toDate, false, object : RequestCallBack{
            override fun onSuccess(message: String) {
                mShowProgressBar.value = false
                mHistories = HistoryRepository.mHistories
                setHistoryList()
            }

            override fun onFailure(throwable: Throwable) {
                mShowProgressBar.value = false
                mShowApiError.value = throwable.message
            }
        })
    }

    /**
     * Builds the visible list from mHistories. Key 0 is skipped because it only records the All
     * box; for every enabled type, the records whose historyType equals that key are added, so
     * records of any other type never appear. Sorting follows the IS_SORT_BY_NAME preference:
     * currencyName ascending, otherwise dateTime descending.
     */
    fun setHistoryList() {
        val list = arrayListOf<History>()
        typeHash.forEach { (type, shown) ->
            if (type!=0 && shown) mHistories.forEach { if (it.historyType==type) list.add(it) }
        }
        val sortName = ATraderApp.prefs.pull(Constants.IS_SORT_BY_NAME, false)
        if (sortName) list.sortWith(compareBy { it.currencyName })
        else list.sortWith(compareByDescending { it.dateTime })
        mHistoryList.value = list
    }


    fun showFilterDialog(layoutInflater: LayoutInflater, context: Context) {
        val dialogBinding = PopupHistoryTypeBinding.inflate(layoutInflater)
        val dialogView = AlertDialog.Builder(context).setView(dialogBinding.root)
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
        else dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        val alertDialog = dialogView.show()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Works on a copy, so checkbox changes reach typeHash only through Done; Cancel just
        // dismisses.
        dialogType = HashMap(typeHash)

        dialogBinding.chbPosition.isChecked = dialogType[2] == true
        dialogBinding.chbMoney.isChecked = dialogType[3] == true
        dialogBinding.chbEntry.isChecked = dialogType[4]==true
        dialogBinding.chbSltp.isChecked = dialogType[5]==true
        dialogBinding.chbOPosition.isChecked = dialogType[1]==true
        // The All box is derived from the five type boxes, not from key 0.
        dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        dialogBinding.llAll.setOnClickListener{

            changeAllTypeAction(dialogBinding)

        }

        // Each row toggles its box, mirrors the new state into dialogType under that row's key,
        // and recomputes All.
        dialogBinding.llOPositions.setOnClickListener {

            dialogBinding.chbOPosition.isChecked = !dialogBinding.chbOPosition.isChecked
            dialogType[1] = dialogBinding.chbOPosition.isChecked
            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        }

        dialogBinding.llPositions.setOnClickListener {

            dialogBinding.chbPosition.isChecked = !dialogBinding.chbPosition.isChecked
            dialogType[2] = dialogBinding.chbPosition.isChecked
            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        }

        dialogBinding.llEntry.setOnClickListener {

            dialogBinding.chbEntry.isChecked = !dialogBinding.chbEntry.isChecked
            dialogType[4] = dialogBinding.chbEntry.isChecked
            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        }

        dialogBinding.llSltp.setOnClickListener {

            dialogBinding.chbSltp.isChecked = !dialogBinding.chbSltp.isChecked
            dialogType[5] = dialogBinding.chbSltp.isChecked
            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        }

        dialogBinding.llMoney.setOnClickListener {

            dialogBinding.chbMoney.isChecked = !dialogBinding.chbMoney.isChecked
            dialogType[3] = dialogBinding.chbMoney.isChecked
            dialogBinding.chbAll.isChecked = isCheckedAll(dialogBinding)

        }

        dialogBinding.btnCancel.setOnClickListener {

            alertDialog.dismiss()

        }

        dialogBinding.btnDone.setOnClickListener {
            // Key 0 is refreshed from the All box before the copy; setHistoryList ignores it, but
            // storeFilter persists it.
            dialogType[0] = dialogBinding.chbAll.isChecked

            typeHash = HashMap(dialogType)
            alertDialog.dismiss()
            // Refiltering runs after typeHash is replaced, then the new filter is saved.
            setHistoryList()
            storeFilter()
        }

    }

    /**
     * Reads the All box before flipping it. If it is unchecked, every key becomes true and all
     * boxes get checked; if it is checked, everything becomes false and all boxes are cleared. The
     * new map replaces dialogType wholesale, so earlier per-row edits are overwritten.
     */
    fun changeAllTypeAction(dialogBinding: PopupHistoryTypeBinding) {


        dialogType =
            if (!dialogBinding.chbAll.isChecked)
                hashMapOf(0 to true, 1 to true, 2 to true, 3 to true, 4 to true, 5 to true)
            else
                hashMapOf(0 to false, 1 to false, 2 to false, 3 to false, 4 to false, 5 to false)

        dialogBinding.chbAll.isChecked = !dialogBinding.chbAll.isChecked
        dialogBinding.chbPosition.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbMoney.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbEntry.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbSltp.isChecked = dialogBinding.chbAll.isChecked
        dialogBinding.chbOPosition.isChecked = dialogBinding.chbAll.isChecked

    }

    /**
     * True only when all five type boxes are checked, so clearing any one box unchecks All.
     */
    fun isCheckedAll(binding: PopupHistoryTypeBinding): Boolean {

        return binding.chbMoney.isChecked && binding.chbSltp.isChecked && binding.chbPosition.isChecked
                && binding.chbEntry.isChecked && binding.chbOPosition.isChecked

    }
}
