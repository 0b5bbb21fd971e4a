/*
 * Holds private Blowfish settings: the algorithm name, a CBC transformation without padding, and
 * an IV.
 */
package com.devs.chineseappfinder.utils

class CryptUtil {
	companion object {
                private const val ALGORITHM = "Blowfish"
                private const val MODE = "Blowfish/CBC/NoPadding"
                private const val IV = "abcdefgh"
	}
}
