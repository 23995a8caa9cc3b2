/*
 * A branch id with its name, as GetBranchesResponse delivers them in a list.
 */
package com.lanredor.starbull.data.model

class Branch {
    var id: Int = 0
    var name: String = ""
}
