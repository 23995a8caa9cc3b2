/*
 * Reply envelope; data defaults to an empty GenericPolicy, never starting as null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.GenericPolicy

class GenericPolicyResponse {
    var message: String = ""
    var data: GenericPolicy = GenericPolicy()
}
