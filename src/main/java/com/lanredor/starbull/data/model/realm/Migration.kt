/*
 * Upgrades a Realm database from schema version 0: creates the UnPwRealm table and adds three
 * price columns to SymbolRealm; other starting versions are left unchanged.
 */
package com.lanredor.starbull.data.model.realm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class Migration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        val schema = realm.schema

        if (oldVersion == 0L) {
            schema.create("UnPwRealm")
                .addField("name", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("password", String::class.java, FieldAttribute.REQUIRED)

            // Primitive double makes these columns non-nullable; the !! throws if the old schema
            // lacks SymbolRealm.
            schema.get("SymbolRealm")!!
                .addField("open", Double::class.javaPrimitiveType!!)
                .addField("close", Double::class.javaPrimitiveType!!)
                .addField("lastPrice", Double::class.javaPrimitiveType!!)

        }
    }

}
