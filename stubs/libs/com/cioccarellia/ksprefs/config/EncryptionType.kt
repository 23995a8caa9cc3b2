// Stand-in for KsPrefs (com.cioccarellia.ksprefs): only the members this app calls.
package com.cioccarellia.ksprefs.config

/**
 * How values are written to the preferences file. Only plain text is used here.
 */
sealed class EncryptionType {
    class PlainText : EncryptionType()
}
