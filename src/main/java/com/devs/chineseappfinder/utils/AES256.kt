/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. Both public methods build a new cipher through cipher(), which takes
 * both its key bytes and its IV from the same secret string, so decrypt only recovers text that
 * was encrypted with the same secret.
 */
package com.devs.chineseappfinder.utils

import android.os.Build
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES256 {

    @Throws(Exception::class)
    private fun cipher(opmode: Int, secretKey: String): Cipher {
        // The check counts characters, not bytes; 32 ASCII characters encode to 32 bytes, which is
        // a 256-bit AES key.
        if (secretKey.length != 32) {
            throw RuntimeException("SecretKey length is not 32 chars")
        }
        val c: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val sk =
            SecretKeySpec(
                secretKey.toByteArray(), "AES"
            )

        // The IV is the first 16 characters of the key
        val ivSpec = IvParameterSpec(secretKey.substring(0, 16).toByteArray())
        c.init(opmode, sk, ivSpec)

        return c
    }

    @Throws(java.lang.Exception::class)
    fun encrypt(str: String, secretKey: String): String {
        val c: Cipher = cipher(Cipher.ENCRYPT_MODE, secretKey)
        // Padding rounds the output up to whole 16-byte blocks, so 5 bytes of input give 16 bytes
        // and 16 bytes give 32.
        val encrypt: ByteArray = c.doFinal(str.toByteArray())

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String(Base64.getEncoder().encode(encrypt))
        } else {
            String(android.util.Base64.encode(encrypt, android.util.Base64.DEFAULT))
        }
    }

    @Throws(java.lang.Exception::class)
    fun decrypt(str: String, secretKey: String): String {
        val byteStr: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getDecoder().decode(str.toByteArray())
        } else {
            android.util.Base64.decode(str.toByteArray(), android.util.Base64.DEFAULT)
        }
        return String(cipher(Cipher.DECRYPT_MODE, secretKey).doFinal(byteStr))
    }
}
