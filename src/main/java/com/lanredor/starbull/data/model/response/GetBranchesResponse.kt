/*
 * Reply envelope: a message and the branch list, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Branch

class GetBranchesResponse {
    var message: String = ""
    var data: List<Branch>? = null
}
