/*
 * Wrappers callable as statics from Java that pass their arguments straight to AES256 and add no
 * processing.
 */
package com.devs.chineseappfinder.utils

object ChCrypto {

    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String): String {
        return AES256.encrypt(v, secretKey)
    }
    @JvmStatic
    fun aesDecrypt(v: String, secretKey: String): String {
        return AES256.decrypt(v, secretKey)
    }
}
