// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * Conditions on the objects of one model class, matched against their fields by name.
 */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        val field = RealmReflection.field(clazz, fieldName)
        conditions.add { field.get(it) == value }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(this)

    fun count(): Long = matches().size.toLong()

    internal fun matches(): List<E> {
        val snapshot = ArrayList(conditions)
        return RealmStore.all(clazz).filter { obj -> snapshot.all { it(obj) } }
    }
}
