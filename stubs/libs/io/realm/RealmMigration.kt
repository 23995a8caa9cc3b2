// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * Run when a store written with an older schema version is opened with a newer configuration.
 */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
