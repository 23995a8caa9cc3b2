// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * The objects matching a query. The list is live: it is looked up again after every change to
 * the store, so later writes and deletes show in it.
 */
class RealmResults<E : RealmObject> internal constructor(
    private val query: RealmQuery<E>
) : AbstractList<E>() {
    private var rows: List<E> = emptyList()
    private var rowsModCount = -1L

    private fun rows(): List<E> {
        synchronized(this) {
            val modCount = RealmStore.modCount
            if (modCount != rowsModCount) {
                rows = query.matches()
                rowsModCount = modCount
            }
            return rows
        }
    }

    override val size: Int
        get() = rows().size

    override fun get(index: Int): E = rows()[index]

    /** Deletes every object now in these results; returns false when there were none. */
    fun deleteAllFromRealm(): Boolean {
        val current = rows()
        if (current.isEmpty()) return false
        check(RealmStore.writeLock.isHeldByCurrentThread) {
            "Cannot modify managed objects outside of a write transaction."
        }
        RealmStore.delete(current)
        return true
    }
}
