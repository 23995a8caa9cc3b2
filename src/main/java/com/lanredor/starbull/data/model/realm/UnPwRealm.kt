/*
 * Stores a name and password pair, with the name as primary key, so each name appears only once.
 */
package com.lanredor.starbull.data.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class UnPwRealm : RealmObject() {

    @PrimaryKey
    var name: String = ""

    @Required
    var password: String = ""

    init {
        name = ""
        password = ""
    }

}
