// Stand-in for KsPrefs (com.cioccarellia.ksprefs): only the members this app calls.
package com.cioccarellia.ksprefs.config

import com.cioccarellia.ksprefs.config.model.AutoSavePolicy
import com.cioccarellia.ksprefs.config.model.CommitStrategy

/**
 * Settings given to KsPrefs in its configuration block.
 */
class KsPrefsConfig {
    var encryptionType: EncryptionType = EncryptionType.PlainText()
    var autoSave: AutoSavePolicy = AutoSavePolicy.AUTOMATIC
    var commitStrategy: CommitStrategy = CommitStrategy.APPLY
}
