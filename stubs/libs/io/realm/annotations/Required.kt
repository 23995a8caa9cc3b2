// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm.annotations

/**
 * Marks a field that may not hold null.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
