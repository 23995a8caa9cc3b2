/*
 * Sets up AES-GCM ciphers on one keystore key per key name, and moves their output to and from
 * SharedPreferences. For encryption, get an encryption cipher, let it be authenticated, call
 * encryptData, then persist the returned wrapper. For decryption, read the wrapper back, build a
 * decryption cipher from its initialization vector, authenticate that cipher and call decryptData.
 * Both cipher methods go through getOrCreateSecretKey, so both directions must use the same
 * keyName.
 */
package com.lanredor.starbull.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts with an AES key kept in the Android keystore. The key can be used only
 * after biometric authentication, so the ciphers returned here are meant to be passed to a
 * BiometricPrompt in a CryptoObject and used from the authentication result.
 */
class CryptographyManager {

    private val keySize = 256
    private val androidKeystore = "AndroidKeyStore"
    private val encryptionBlockMode = KeyProperties.BLOCK_MODE_GCM
    private val encryptionPadding = KeyProperties.ENCRYPTION_PADDING_NONE
    private val encryptionAlgorithm = KeyProperties.KEY_ALGORITHM_AES

    /**
     * No IV is passed, so the cipher makes a fresh one on init, and encryptData reads it back
     * through cipher.iv.
     */
    fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return cipher
    }

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        // 128 is the GCM tag length in bits, and the IV must be the one stored with the
        // ciphertext, or doFinal fails the tag check.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, initializationVector))
        return cipher
    }

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper {
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charset.forName("UTF-8")))
        return CiphertextWrapper(ciphertext, cipher.iv)
    }

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charset.forName("UTF-8"))
    }

    fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper,
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    ) {
        // Both byte arrays go into one JSON string under prefKey, which replaces any earlier
        // value.
        val json = Gson().toJson(ciphertextWrapper)
        context.getSharedPreferences(filename, mode).edit().putString(prefKey, json).apply()
    }

    /**
     * Returns null when nothing is stored under prefKey.
     */
    fun getCiphertextWrapperFromSharedPrefs(
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    ): CiphertextWrapper? {
        val json = context.getSharedPreferences(filename, mode).getString(prefKey, null)
        return Gson().fromJson(json, CiphertextWrapper::class.java)
    }

    private fun getCipher(): Cipher {
        // With the fields above this is AES/GCM/NoPadding, which matches the block mode and
        // padding in the key spec below.
        val transformation = "$encryptionAlgorithm/$encryptionBlockMode/$encryptionPadding"
        return Cipher.getInstance(transformation)
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        val keyStore = KeyStore.getInstance(androidKeystore)
        keyStore.load(null)
        // An existing key is returned as is, so the spec below applies only when the key is first
        // made.
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        val spec = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(encryptionBlockMode)
            .setEncryptionPaddings(encryptionPadding)
            .setKeySize(keySize)
            .setUserAuthenticationRequired(true)
            .build()

        val keyGenerator = KeyGenerator.getInstance(encryptionAlgorithm, androidKeystore)
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
