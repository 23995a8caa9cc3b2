// Stand-in for Realm (io.realm): only the members this app calls.
package io.realm

enum class FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
