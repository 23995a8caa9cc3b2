// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * Schema version and migration of the store that Realm instances open.
 */
class RealmConfiguration private constructor(
    val schemaVersion: Long,
    val migration: RealmMigration?
) {
    class Builder {
        private var schemaVersion: Long = 0
        private var migration: RealmMigration? = null

        init {
            checkNotNull(Realm.applicationContext) {
                "Call `Realm.init(Context)` before creating a RealmConfiguration"
            }
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun build(): RealmConfiguration = RealmConfiguration(schemaVersion, migration)
    }
}
