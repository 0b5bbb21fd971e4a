/*
 * Robolectric tests for the utility helpers, all using the application context. They cover AES
 * round trips through ChCrypto and the String encrypt/decrypt extensions, the time-ago text from
 * toDuration, and the version name read from the manifest. They also check how the
 * network-availability result follows the shadow ConnectivityManager state, and the AppSession
 * update flag, which is due until setUpdateTime is called.
 */
package com.devs.chineseappfinder.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun chCryptoRoundTripsWithA32CharKeyAndRefusesOthers() {
        // The key is exactly 32 characters. Any other length throws a RuntimeException with the
        // message checked below.
        val key = "0123456789abcdef0123456789abcdef"
        val secret = ChCrypto.aesEncrypt("Chinese App Finder", key)
        assertNotEquals("Chinese App Finder", secret)
        assertEquals("Chinese App Finder", ChCrypto.aesDecrypt(secret, key))

        val error = assertThrows(RuntimeException::class.java) { ChCrypto.aesEncrypt("x", "short key") }
        assertEquals("SecretKey length is not 32 chars", error.message)
    }

    @Test
    fun stringEncryptRoundTripsWithDecrypt() {
        // The extension takes a key longer than 16 bytes and still round-trips.
        val secret = "Chinese App Finder".encrypt("a key longer than sixteen bytes")
        assertNotEquals("Chinese App Finder", secret)
        assertEquals("Chinese App Finder", secret.decrypt("a key longer than sixteen bytes"))
    }

    @Test
    fun toDurationNamesTheLargestUnit() {
        // The largest unit with a whole count is reported, rounded down. For example, 30 hours
        // gives "1 day ago" and 200 minutes (3 h 20 min) gives "3 hours ago". 999 ms is under one
        // second, so it gives "0 seconds ago".
        assertEquals("1 day ago", Utility.toDuration(TimeUnit.HOURS.toMillis(30)))
        assertEquals("3 hours ago", Utility.toDuration(TimeUnit.MINUTES.toMillis(200)))
        assertEquals("0 seconds ago", Utility.toDuration(999))
    }

    @Test
    fun getAppVersionNameReadsTheManifest() {
        assertEquals("1.0", Utility.getInstance()!!.getAppVersionName(context))
    }

    @Test
    fun isNetworkAvailableNeedsAnActiveNetworkWithATransport() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Giving the active network a Wi-Fi transport makes the check return true.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertTrue(Utility.getInstance()!!.isNetworkAvailable(context))

        // With the default network inactive and no network info, the check returns false.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(Utility.getInstance()!!.isNetworkAvailable(context))
    }

    @Test
    fun appSessionIsUpdateTimeUntilSetUpdateTime() {
        val appSession = AppSession.getInstance(context)!!
        // A session reports an update as due until setUpdateTime is called, and then reports it as
        // not due.
        assertTrue(appSession.isUpdateTime())
        appSession.setUpdateTime()
        assertFalse(appSession.isUpdateTime())
    }
}
