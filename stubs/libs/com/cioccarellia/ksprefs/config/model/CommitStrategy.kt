// Stand-in for KsPrefs (com.cioccarellia.ksprefs): only the members this app calls.
package com.cioccarellia.ksprefs.config.model

/**
 * How a save is written. APPLY: SharedPreferences.Editor.apply, in memory at once and on disk in
 * the background.
 */
enum class CommitStrategy {
    APPLY
}
