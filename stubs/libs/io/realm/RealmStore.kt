// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

import java.util.concurrent.locks.ReentrantLock

/**
 * The process-wide in-memory store: objects kept per model class in insertion order, one per
 * primary key value. Writers hold writeLock between beginTransaction and commitTransaction.
 */
internal object RealmStore {
    val writeLock = ReentrantLock()
    val schema = RealmSchema()
    private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    private var schemaVersion: Long? = null

    /** Bumped on every change, so live results know when to look again. */
    @Volatile
    var modCount = 0L
        private set

    /**
     * Brings the store to the configuration's schema version, running its migration when the
     * store was written with an older one.
     */
    @Synchronized
    fun open(configuration: RealmConfiguration) {
        val current = schemaVersion
        if (current == null) {
            schemaVersion = configuration.schemaVersion
            return
        }
        if (current < configuration.schemaVersion) {
            val migration = configuration.migration
                ?: throw IllegalStateException("No migration given for schema version $current -> ${configuration.schemaVersion}")
            migration.migrate(DynamicRealm(schema), current, configuration.schemaVersion)
            schemaVersion = configuration.schemaVersion
        } else if (current > configuration.schemaVersion) {
            throw IllegalArgumentException("Provided schema version ${configuration.schemaVersion} is less than last set version $current.")
        }
    }

    @Synchronized
    fun <E : RealmObject> all(clazz: Class<E>): List<E> {
        @Suppress("UNCHECKED_CAST")
        return ArrayList(tables[clazz] ?: emptyList<E>()) as List<E>
    }

    /** Stores a copy of obj, in place of the stored object with the same primary key if any. */
    @Synchronized
    fun insertOrUpdate(obj: RealmObject) {
        val clazz = obj.javaClass
        schema.register(clazz)
        val table = tables.getOrPut(clazz) { ArrayList() }
        val copy = RealmReflection.copy(obj)
        val primaryKey = RealmReflection.primaryKey(clazz)
        val index = if (primaryKey == null) -1 else {
            val key = primaryKey.get(obj)
            table.indexOfFirst { primaryKey.get(it) == key }
        }
        if (index >= 0) table[index] = copy else table.add(copy)
        modCount++
    }

    @Synchronized
    fun delete(objects: Collection<RealmObject>) {
        for (obj in objects) {
            tables[obj.javaClass]?.removeAll { it === obj }
        }
        modCount++
    }
}
