// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * The tables of a store, by class name.
 */
class RealmSchema internal constructor() {
    private val objectSchemas = LinkedHashMap<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema {
        synchronized(objectSchemas) {
            check(!objectSchemas.containsKey(className)) { "Class already exists: $className" }
            val objectSchema = RealmObjectSchema(className)
            objectSchemas[className] = objectSchema
            return objectSchema
        }
    }

    operator fun get(className: String): RealmObjectSchema? {
        synchronized(objectSchemas) {
            return objectSchemas[className]
        }
    }

    /**
     * Adds the table of a model class the first time the store sees it, with its fields as
     * columns.
     */
    internal fun register(clazz: Class<*>) {
        synchronized(objectSchemas) {
            if (objectSchemas.containsKey(clazz.simpleName)) return
            val objectSchema = RealmObjectSchema(clazz.simpleName)
            for (field in RealmReflection.fields(clazz)) {
                val attributes = ArrayList<FieldAttribute>()
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java)) {
                    attributes.add(FieldAttribute.PRIMARY_KEY)
                }
                if (field.isAnnotationPresent(io.realm.annotations.Required::class.java)) {
                    attributes.add(FieldAttribute.REQUIRED)
                }
                objectSchema.addField(field.name, field.type, *attributes.toTypedArray())
            }
            objectSchemas[clazz.simpleName] = objectSchema
        }
    }
}
