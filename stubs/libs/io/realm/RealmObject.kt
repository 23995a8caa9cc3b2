// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

/**
 * Base class of the stored model classes. Their non-static fields are the stored columns; a
 * public no-argument constructor is needed so the store can make its own copies.
 */
abstract class RealmObject
