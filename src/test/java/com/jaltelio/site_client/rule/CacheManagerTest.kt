/*
 * Checks CacheManager.getFormatSize: under 1024 bytes it reads "0K"; otherwise it scales to K, M,
 * GB or TB with two decimals rounded half up.
 */
package com.jaltelio.site_client.rule

import com.jaltelio.common_library.utils.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Test

class CacheManagerTest {

    @Test
    fun formatSizePicksTheUnitAndRoundsHalfUp() {
        val k = 1024L
        assertEquals("0K", CacheManager.getFormatSize(0))
        assertEquals("0K", CacheManager.getFormatSize(k - 1))
        assertEquals("1.00K", CacheManager.getFormatSize(k))
        assertEquals("1.50K", CacheManager.getFormatSize(k + k / 2))
        assertEquals("1.13K", CacheManager.getFormatSize(1152)) // 1.125: half up, not half even
        // 1048575 / 1024 = 1023.999..., which rounds to 1024.00 yet stays in K because the unit is
        // chosen before rounding.
        assertEquals("1024.00K", CacheManager.getFormatSize(k * k - 1))
        assertEquals("1.00M", CacheManager.getFormatSize(k * k))
        assertEquals("2.50M", CacheManager.getFormatSize(k * k * 5 / 2))
        assertEquals("1.00GB", CacheManager.getFormatSize(k * k * k))
        assertEquals("3.00TB", CacheManager.getFormatSize(k * k * k * k * 3))
    }
}
