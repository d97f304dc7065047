/*
 * Describes one vehicle's reported state and makes it Parcelable, so it can be passed between
 * Android components. The point is turned into an AMap LatLng, and markerType combines power,
 * online state, data age, speed, drum status, ACC and location quality into one integer code.
 * writeToParcel and CREATOR write and read the fields in the same fixed order, so adding or moving
 * a field means changing both together.
 */
package com.jaltelio.site_client.model.response

import android.os.Parcel
import android.os.Parcelable

import com.amap.api.maps.model.LatLng

data class Veh(
    val acc: Int,
    val alarmStatus: Int,
    val deviceNo: String,
    val direction: Float,
    val drumStatus: Int,
    val isHalt: Int,
    val lastReceiveTime: Long,
    val location: Int,
    val onLineFlag: Int,
    val plateNo: String,
    val point: Point,
    val selfNo: String,
    val speed: Double,
    val type: Int,
    val vehicleId: Int
) : Parcelable {

    fun getLatLng() =
        if (point.lat.isNullOrEmpty() || point.lng.isNullOrEmpty())
            LatLng(Double.MAX_VALUE, Double.MAX_VALUE)
        else
            LatLng(point.lat!!.toDouble(), point.lng!!.toDouble())

    /**
     * Recomputed from the current clock on every read, so the same Veh can change code over time.
     * Checks run top to bottom: power-off wins over offline, which wins over age. Example: isHalt
     * 0, onLineFlag 1, last report 2 minutes ago, speed 12.5, drumStatus 1 gives 4.
     */
    val markerType: Int get() =
        when {
            //0 = 熄火
            isPowerOff() -> {
                0
            }
            //1 = 离线
            isOffline() -> {
                1
            }
            // Data no older than 6 minutes (360000 ms) gets a detailed code; a lastReceiveTime in
            // the future gives a negative interval and also lands here.
            getUpdateTimeInterval() <= 6 * 60 * 1000 -> {
                when {
                    speed > 0 -> {
                        //车辆行驶中
                        when (drumStatus) {
                            1 -> 4
                            0 -> 5
                            -1 -> 6
                            else -> {
                                //弱定位
                                if (isWeakSignal()) {
                                    11
                                } else {
                                    -1
                                }
                            }
                        }
                    }
                    else -> {
                        //车辆静止
                        when (drumStatus) {
                            1 -> 8
                            // A stationary vehicle with drumStatus 0 and ACC off gives 10, the
                            // same code as data aged between 6 minutes and 6 hours.
                            0 -> {
                                //acc
                                if (isAccOn()) 7 else 10
                            }
                            -1 -> 9
                            else -> {
                                //弱定位
                                if (isWeakSignal()) {
                                    11
                                } else {
                                    -1
                                }
                            }
                        }
                    }
                }
            }
            //10 = 6h以内
            getUpdateTimeInterval() <= 6 * 60 * 60 * 1000 -> {
                10
            }
            else -> {
                //1 = 离线
                1
            }
        }

    private fun isPowerOff(): Boolean {
        return isHalt == 1
    }

    private fun isOffline(): Boolean {
        return onLineFlag == 0
    }

    private fun isWeakSignal(): Boolean {
        return location == 0
    }

    private fun isAccOn() = acc == 1

    private fun getUpdateTimeInterval() = System.currentTimeMillis() - lastReceiveTime

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(acc)
        parcel.writeInt(alarmStatus)
        parcel.writeString(deviceNo)
        parcel.writeFloat(direction)
        parcel.writeInt(drumStatus)
        parcel.writeInt(isHalt)
        parcel.writeLong(lastReceiveTime)
        parcel.writeInt(location)
        parcel.writeInt(onLineFlag)
        parcel.writeString(plateNo)
        parcel.writeParcelable(point,flags)
        parcel.writeString(selfNo)
        parcel.writeDouble(speed)
        parcel.writeInt(type)
        parcel.writeInt(vehicleId)
    }

    companion object CREATOR : Parcelable.Creator<Veh> {

        /**
         * Reads the fields in exactly the order writeToParcel wrote them; each string and the
         * point are asserted non-null with !!, so a parcel carrying null there throws a
         * NullPointerException.
         */
        override fun createFromParcel(source: Parcel): Veh {
            return Veh(source.readInt(),
                source.readInt(),
                source.readString()!!,
                source.readFloat(),
                source.readInt(),
                source.readInt(),
                source.readLong(),
                source.readInt(),
                source.readInt(),
                source.readString()!!,
                source.readParcelable(Veh::class.java.classLoader)!!,
                source.readString()!!,
                source.readDouble(),
                source.readInt(),
                source.readInt())
        }

        override fun newArray(size: Int): Array<Veh?> {
            return arrayOfNulls(size)
        }
    }
}
