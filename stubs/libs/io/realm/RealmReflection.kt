// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads and copies the stored fields of model classes: the backing fields of Kotlin properties
 * and plain Java fields, from the class up to RealmObject.
 */
internal object RealmReflection {
    private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

    fun fields(clazz: Class<*>): List<Field> = fieldsByClass.getOrPut(clazz) {
        val result = ArrayList<Field>()
        var c: Class<*>? = clazz
        while (c != null && c != RealmObject::class.java && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)) continue
                field.isAccessible = true
                result.add(field)
            }
            c = c.superclass
        }
        result
    }

    fun field(clazz: Class<*>, name: String): Field =
        fields(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid field name: '$name' in ${clazz.simpleName}")

    fun primaryKey(clazz: Class<*>): Field? =
        fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    /** A new instance of the object's class holding the same field values. */
    fun <E : Any> copy(obj: E): E {
        @Suppress("UNCHECKED_CAST")
        val clazz = obj.javaClass as Class<E>
        val constructor = clazz.getDeclaredConstructor()
        constructor.isAccessible = true
        val copy = constructor.newInstance()
        for (field in fields(clazz)) {
            field.set(copy, field.get(obj))
        }
        return copy
    }
}
