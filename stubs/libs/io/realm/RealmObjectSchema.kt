// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * The columns of one table: name, type and attributes.
 */
class RealmObjectSchema internal constructor(val className: String) {
    internal class Column(val type: Class<*>, val attributes: Set<FieldAttribute>)

    private val columns = LinkedHashMap<String, Column>()

    fun addField(
        fieldName: String,
        fieldType: Class<*>,
        vararg attributes: FieldAttribute
    ): RealmObjectSchema {
        synchronized(columns) {
            check(!columns.containsKey(fieldName)) { "Field already exists in $className: $fieldName" }
            if (FieldAttribute.PRIMARY_KEY in attributes) {
                check(columns.values.none { FieldAttribute.PRIMARY_KEY in it.attributes }) {
                    "$className already has a primary key"
                }
            }
            columns[fieldName] = Column(fieldType, attributes.toSet())
        }
        return this
    }
}
