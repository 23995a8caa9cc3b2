package com.lanredor.starbull.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey

/**
 * DES (ECB, PKCS5 padding) decryption of Base64 text with the given key.
 */
class DesEncrypter(key: SecretKey) {
    private val decryptCipher: Cipher = Cipher.getInstance("DES").apply {
        init(Cipher.DECRYPT_MODE, key)
    }

    fun decryptBase64(encrypted: String): String {
        val decoded = Base64.decode(encrypted, Base64.DEFAULT)
        return String(decryptCipher.doFinal(decoded), Charsets.UTF_8)
    }
}
