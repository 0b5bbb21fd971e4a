/*
 * Gathers app helpers: a lazily created shared instance, a relative-time formatter, an app version
 * lookup, a connectivity check, and String extensions that AES-encrypt to Base64 and decrypt it.
 * getInstance(mContext) does not use its argument, and the instance methods take a Context on each
 * call instead. The extensions cut or pad the key to 16 bytes and use a fixed IV, so their output
 * cannot be decrypted by AES256 and the reverse also holds.
 */
package com.devs.chineseappfinder.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Utility {

    private var cm: ConnectivityManager? = null

    companion object {

        private var mUtilities: Utility? = null
        @JvmStatic
        fun getInstance(mContext: Context): Utility? {
            if (mUtilities == null) {
                synchronized(Utility::class.java) {
                    mUtilities = Utility()
                }
            }
            return mUtilities
        }
        @JvmStatic
        fun getInstance(): Utility? {
            if (mUtilities == null) {
                synchronized(Utility::class.java) {
                    mUtilities = Utility()
                }
            }
            return mUtilities
        }

        /**
         * Unit lengths run largest first and match timesString by index; a month counts as 30 days
         * and a year as 365.
         */
        private val times = listOf(TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1))
        private val timesString = listOf("year", "month", "day", "hour", "minute", "second")

        @JvmStatic
        fun toDuration(duration: Long): String {
            val buffer = StringBuffer()

            // The first unit that fits at least once wins and the remainder is dropped: 90,000,000
            // ms gives "1 day ago", and 7,200,000 ms gives "2 hours ago".
            for (i in times.indices) {
                val res: Long = duration / times[i]
                if (res > 0) {
                    buffer.append(res)
                    buffer.append(" " + timesString[i])
                    buffer.append(if (res == 1L) "" else "s")
                    buffer.append(" ago")
                    break
                }
            }
            // Under one second, or for a negative duration, no unit matches and the buffer stays
            // empty.
            return if ("" == buffer.toString()) "0 seconds ago" else buffer.toString()
        }


    }

    fun getAppVersionName(ctx: Context): String {
        val packageManager = ctx.packageManager

//Return get package info
        return try {
            val packageInfo = packageManager.getPackageInfo(ctx.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network counts only if it offers Wi-Fi, cellular, Ethernet or
        // Bluetooth transport; older versions rely on NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork
            if (network != null) {
                val actNw = cm.getNetworkCapabilities(network)
                return actNw != null && (actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
            }
            return false
        } else {
            val network = cm.activeNetworkInfo
            if (network != null) {
                return network.isConnected
            }
            return false
        }
    }

}
fun String.encrypt(key: String): String {
    // The UTF-8 key bytes are cut or zero-padded to 16, giving an AES-128 key; a 5-byte key gains
    // 11 zero bytes.
    val keyBytes = key.toByteArray().copyOf(16)
    val keySpec = SecretKeySpec(keyBytes, "AES")
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    // Same all-zero IV that decrypt() uses
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(ByteArray(16)))
    val encryptedBytes = cipher.doFinal(this.toByteArray())
    // Base64.DEFAULT inserts line breaks, and the Base64.decode call in decrypt accepts them.
    return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
}

fun String.decrypt(key: String): String {
    val keyBytes = key.toByteArray().copyOf(16)
    val keySpec = SecretKeySpec(keyBytes, "AES")
    val iv = ByteArray(16)
    val ivSpec = IvParameterSpec(iv)
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
    // Throws if the text is not valid Base64, or if the padding of the decrypted data is
    // malformed.
    val encryptedBytes = Base64.decode(this, Base64.DEFAULT)
    val decryptedBytes = cipher.doFinal(encryptedBytes)
    return String(decryptedBytes)
}
