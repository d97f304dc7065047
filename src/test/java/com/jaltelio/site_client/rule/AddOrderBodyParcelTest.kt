/*
 * Writes AddOrderBody to a Parcel and reads it back through its createFromParcel, checking
 * equality both with every optional field set and with those fields nulled or zeroed.
 */
package com.jaltelio.site_client.rule

import android.os.Parcel
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.model.request.AddOrderBody
import org.junit.Assert.assertEquals
import org.junit.Test

class AddOrderBodyParcelTest : AppTest() {

    /**
     * Rewinding to position 0 is needed because writing leaves the position at the end. The parcel
     * is recycled once the copy is built.
     */
    private fun roundTrip(body: AddOrderBody): AddOrderBody {
        val parcel = Parcel.obtain()
        body.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return AddOrderBody.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun everyFieldSurvivesTheParcelWithOrWithoutTheSpecialOnes() {
        val special = AddOrderBody("7", "2001", "3001", "李明", "13803710002", "中建七局", "3#楼顶板", "泵送,溜槽",
            "2030-05-01 08:00:00", "30", "高强混凝土", 1, "钢纤维", "微膨胀", "F100", "早强（低温）", "细石混凝土",
            "15分钟", 1, 2, "36", "180±20", "P8", "龙湖外环东路", "早上8点前到场")
        assertEquals(special, roundTrip(special))
        // The plain copy nulls the optional strings and zeroes both flags, so null and zero values
        // are tested as well as set ones.
        val plain = special.copy(id = null, specialConcrete = null, requstSpecial = 0, fibre = null, expansive = null,
            refuseLap = null, earlyStrength = null, otherType = null, startInterval = null, togeInfor = 0, state = 3,
            imperviousLevel = "无")
        assertEquals(plain, roundTrip(plain))
    }
}
