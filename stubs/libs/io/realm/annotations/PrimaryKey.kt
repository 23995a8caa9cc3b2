// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm.annotations

/**
 * Marks the field whose value identifies a stored object: inserting another object with the same
 * value replaces the stored one.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
