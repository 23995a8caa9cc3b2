/*
 * Stores user-name and password pairs in Realm and answers lookups from a result set loaded when
 * the object is first used. setPwToDb writes a pair asynchronously and reloads that result set
 * once the write succeeds. deletePwFromDb removes every entry with the given name.
 */
package com.lanredor.starbull.data.repository

import android.util.Log
import com.lanredor.starbull.data.model.realm.UnPwRealm
import io.realm.Realm
import io.realm.RealmResults

object UnPwRepository {

    private lateinit var pwRealmList : RealmResults<UnPwRealm>
    /**
     * Opened when the object initializes; each write method replaces it with a new instance that
     * its success callback closes.
     */
    private var realm: Realm = Realm.getDefaultInstance()


    init {
        getPwList()
    }

    private fun getPwList () {
        pwRealmList =  realm.where(UnPwRealm::class.java).findAll()

    }


    fun setPwToDb(name: String, pw: String) {
        realm = Realm.getDefaultInstance()
        val realmType = UnPwRealm()
        realmType.name = name
        realmType.password = pw
        realm.executeTransactionAsync ( Realm.Transaction {
            it.insertOrUpdate(realmType)
        }, Realm.Transaction.OnSuccess {
            run {
                Log.e("Realm:", realm.where(UnPwRealm::class.java).count().toString())
                getPwList()
                realm.close()

            }
        })
    }

    fun deletePwFromDb(name: String) {
        realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync ( Realm.Transaction {
            val query = it.where(UnPwRealm::class.java)
            query.equalTo("name", name).findAll().deleteAllFromRealm()
        }, Realm.Transaction.OnSuccess {
            run {
                Log.e("Realm:", realm.where(UnPwRealm::class.java).count().toString())
                realm.close()

            }
        })
    }

    fun getPassword (userName: String) : String {
         // The name comparison is case-sensitive; the last match wins, and an unknown name yields
         // an empty string.
         return pwRealmList.findLast { it.name.equals(userName) }?.password ?: ""
    }

    fun getUserNames (): ArrayList<String>{
        return pwRealmList.map { it.name}.toCollection(ArrayList())
    }
}
