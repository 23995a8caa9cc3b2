/*
 * Exposes UserRepository's accounts as LiveData, set once at construction: first to an empty list,
 * then to the repository's current accounts.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.UserRepository

class AccountViewModel : ViewModel() {

    private var accountList: MutableLiveData<List<User>> = MutableLiveData()
    val accounts : MutableLiveData<List<User>>
        get() = accountList

    init {
        accountList.value = emptyList()
        accountList.value = UserRepository.accounts
    }
}
