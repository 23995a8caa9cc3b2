// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * The store seen by name rather than by model class, as handed to a RealmMigration.
 */
class DynamicRealm internal constructor(val schema: RealmSchema)
