// Stand-in for KsPrefs (com.cioccarellia.ksprefs): only the members this app calls.
package com.cioccarellia.ksprefs.config.model

/**
 * When pushed values reach the preferences file. AUTOMATIC: on every push.
 */
enum class AutoSavePolicy {
    AUTOMATIC
}
