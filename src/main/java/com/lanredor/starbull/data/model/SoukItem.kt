package com.lanredor.starbull.data.model

import com.lanredor.starbull.data.global.SoukItemType

/**
 * A physical good of the e-souk, priced by weight in its symbol (currencyId). itemCount and
 * selectedBranch (an index into the item's branch names) are the cart choices.
 */
class SoukItem(@Transient var itemType: SoukItemType = SoukItemType.TYPE_CATALOGUE) {
    var itemName: String = ""
    var itemDescription: String = ""
    var itemImageURL: String = ""
    var currencyId: Int = 0
    var itemWeight: Double = 0.0
    var itemMakingCharges: Double = 0.0
    var itemPremium: Double = 0.0
    var itemVAT: Double = 0.0
    var itemDeliveryCharges: Double = 0.0
    var availableBranchesId: MutableList<Int> = ArrayList()

    @Transient
    var currency: Symbol = Symbol()

    @Transient
    var itemCount: Int = 1

    @Transient
    var selectedBranch: Int = 0
}
