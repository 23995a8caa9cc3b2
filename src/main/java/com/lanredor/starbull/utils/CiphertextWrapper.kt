package com.lanredor.starbull.utils

/**
 * An encrypted value together with the initialization vector needed to decrypt it.
 */
class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
