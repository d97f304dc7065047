/*
 * Checks vehicle display rules. It covers how Veh.markerType follows from acc, halt, online,
 * location, speed, drum and report age, how MapUtils.getAngle measures a heading, and how
 * MapUtils.getVehView picks, labels and rotates icons. It also checks that Veh and VehInfoModel
 * come back equal from a Parcel. Icon choices are read back from the views that the Keeping
 * context records while getVehView inflates.
 */
package com.jaltelio.site_client.rule

import android.content.Context
import android.content.ContextWrapper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.Point
import com.jaltelio.site_client.model.response.Veh
import com.jaltelio.site_client.model.response.VehInfoData
import com.jaltelio.site_client.model.response.VehInfoModel
import com.jaltelio.site_client.utils.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

class VehicleRulesTest : AppTest() {

    /**
     * Defaults to acc 1, online 1, location 1, halt 0, speed 0, drum 0 and a report time of now,
     * and minutesAgo moves that time back. The id 8661201001 is the value that getVehView's
     * selected argument matches below.
     */
    private fun veh(speed: Double = 0.0, drum: Int = 0, acc: Int = 1, halt: Int = 0, online: Int = 1, location: Int = 1,
                    minutesAgo: Int = 0, direction: Float = 0f, selfNo: String = "08") =
        Veh(acc, 0, "8661201001", direction, drum, halt, System.currentTimeMillis() - minutesAgo * 60_000L, location, online,
            "豫A3H518", Point("34.7652310", "113.6598420"), selfNo, speed, 1, 501)

    @Test
    fun markerTypeGoesByPowerLineFreshnessMotionAndDrum() {
        // halt 1 makes an offline vehicle type 0 instead of 1.
        assertEquals(0, veh(halt = 1, online = 0).markerType)
        assertEquals(1, veh(online = 0).markerType)
        // At speed 30, drums 1, 0 and -1 give 4, 5 and 6. Drum 2 gives 11 with location 0 and -1
        // otherwise.
        assertEquals(listOf(4, 5, 6, 11, -1), listOf(veh(speed = 30.0, drum = 1), veh(speed = 30.0, drum = 0),
            veh(speed = 30.0, drum = -1), veh(speed = 30.0, drum = 2, location = 0), veh(speed = 30.0, drum = 2)).map { it.markerType })
        // Stationary, drums 1, 0 and -1 give 8, 7 and 9, and acc 0 turns drum 0 into 10. Drum 2
        // again gives 11 only with location 0.
        assertEquals(listOf(8, 7, 10, 9, 11, -1), listOf(veh(drum = 1), veh(drum = 0), veh(drum = 0, acc = 0), veh(drum = -1),
            veh(drum = 2, location = 0), veh(drum = 2)).map { it.markerType })
        // Older reports: within 6 hours a stopped icon, beyond them offline, whatever the motion.
        assertEquals(listOf(5, 10, 10, 1), listOf(5, 7, 355, 365).map { veh(speed = 30.0, minutesAgo = it).markerType })
    }

    /** A context whose inflater keeps the views it makes by id, so the icon choice can be read back. */
    private class Keeping(base: Context) : ContextWrapper(base) {
        /**
         * Keyed by view id, so a later view with the same id replaces an earlier one, and views
         * without an id share View.NO_ID.
         */
        val views = HashMap<Int, View>()
        /**
         * cloneInContext(this) gives an inflater whose views are created in this context and that
         * runs the factory below; for any tag other than ImageView or TextView the factory returns
         * null, and the inflater builds it itself.
         */
        private val inflater = LayoutInflater.from(base).cloneInContext(this).apply {
            factory2 = object : LayoutInflater.Factory2 {
                override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? =
                    when (name) {
                        "ImageView" -> ImageView(context, attrs)
                        "TextView" -> TextView(context, attrs)
                        else -> null
                    }?.also { views[it.id] = it }

                // The three-argument form forwards to the four-argument one with no parent.
                override fun onCreateView(name: String, context: Context, attrs: AttributeSet) = onCreateView(null, name, context, attrs)
            }
        }

        /**
         * Code that asks this context for the layout inflater gets the recording clone, while
         * every other service comes from the base context.
         */
        override fun getSystemService(name: String): Any? = if (name == LAYOUT_INFLATER_SERVICE) inflater else super.getSystemService(name)
    }

    @Test
    fun angleTurnsCounterclockwiseFromNorthAndTheIconFollowsTypeAndSelection() {
        // The angle from 34,113 to a point offset by the given degrees, rounded. North gives 0,
        // east -90, west 90 and south 180, so the angle grows counterclockwise; equal offsets give
        // the diagonals ±45 and ±135 at this latitude after rounding.
        fun to(dLat: Double, dLng: Double) = MapUtils.getAngle(LatLng(34.0, 113.0), LatLng(34.0 + dLat, 113.0 + dLng)).roundToInt()
        assertEquals(listOf(0, -45, -90, -135, 180, 135, 90, 45),
            listOf(to(1.0, 0.0), to(1.0, 1.0), to(0.0, 1.0), to(-1.0, 1.0), to(-1.0, 0.0), to(-1.0, -1.0), to(0.0, -1.0), to(1.0, -1.0)))

        // Inflates the vehicle view into a fresh Keeping context and returns the views it
        // recorded, by id.
        fun draw(veh: Veh, selected: String) = Keeping(app).also { MapUtils.getVehView(it, veh, selected) }.views
        // The drawable's source resource id comes from Robolectric's shadow, and null means no
        // drawable is set.
        fun View.icon() = (this as ImageView).drawable?.let { shadowOf(it).createdFromResId }
        val offline = draw(veh(online = 0), "")
        // An offline vehicle has no outer image, the offline inner icon and its self number as
        // label.
        assertEquals(listOf(null, R.mipmap.veh_offline), listOf(offline[R.id.imgOuter]!!.icon(), offline[R.id.imgInner]!!.icon()))
        assertEquals("08", (offline[R.id.vehNo] as TextView).text.toString())
        // When selected matches the vehicle id, the big offline icon is used.
        assertEquals(R.mipmap.veh_offline_big, draw(veh(online = 0), "8661201001")[R.id.imgInner]!!.icon())
        // With an empty self number the plate becomes the label. Moving with drum 1 uses both
        // forward icons, and the outer ring is turned to the 215° direction.
        val forward = draw(veh(speed = 30.0, drum = 1, direction = 215f, selfNo = ""), "")
        assertEquals(listOf(R.mipmap.veh_run_forward_outer, R.mipmap.veh_run_forward_inner),
            listOf(forward[R.id.imgOuter]!!.icon(), forward[R.id.imgInner]!!.icon()))
        assertEquals(215f, forward[R.id.imgOuter]!!.rotation)
        assertEquals("豫A3H518", (forward[R.id.vehNo] as TextView).text.toString())
        // Running with drum 0 and selected, the inner image uses the big run icon and is turned to
        // the 90° direction.
        val running = draw(veh(speed = 30.0, drum = 0, direction = 90f), "8661201001")
        assertEquals(R.mipmap.veh_run_big, running[R.id.imgInner]!!.icon())
        assertEquals(90f, running[R.id.imgInner]!!.rotation)
        // Stationary with acc 0 and drum 0, the acc-off stop icon is used.
        assertEquals(R.mipmap.veh_stop_acc_off, draw(veh(drum = 0, acc = 0), "")[R.id.imgInner]!!.icon())
    }

    /**
     * Generic round trip for any Parcelable, read back through the creator given. The position
     * must be rewound before reading.
     */
    private fun <T : Parcelable> T.throughParcel(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun vehicleAndItsInfoSurviveAParcel() {
        // Point with a null second coordinate checks that a null survives inside the nested
        // parcelable.
        val veh = Veh(1, 2, "8661201002", 90.5f, 3, 4, 1_700_000_000_000L, 5, 6, "豫A5K227", Point("34.7569020", null), "12", 42.5, 7, 502)
        assertEquals(veh, veh.throughParcel(Veh.CREATOR))
        val data = VehInfoData("如意西路", 1, "超速报警", "5#楼8层梁板", "08:00", "泵送", "龙湖外环东路", "龙湖金融岛三期项目", "8661201002",
            "2028-12-31", "90.0", "刘强", "正转", "47分钟", "郑州中原商砼有限公司", "30", 2, null, 3, "21.3", 4, "13598760812", "豫A5K227",
            Point("34.7569020", "113.6501270"), "12", "正常", "0", "RW200002", "已停车12分钟", "12", "48%", null, 5, 502, "混凝土搅拌车")
        val info = VehInfoModel(1, data, "成功")
        assertEquals(info, info.throughParcel(VehInfoModel.CREATOR))
    }
}
