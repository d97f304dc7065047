/*
 * Holds one vehicle's detail record and makes it Parcelable so it can be passed between Android
 * components. The secondary constructor reads values in exactly the order writeToParcel writes
 * them, and the nested Point is read and written in the same slot, between plateNo and selfNo. The
 * computed members build display text for the plate and speed, and convert the point's string
 * coordinates into AMap coordinate objects.
 */
package com.jaltelio.site_client.model.response

import android.os.Parcel
import android.os.Parcelable
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

/**
 * 车辆详情数据
 */
data class VehInfoData(
    val address: String,
    val alarmStatus: Int, // 告警状态
    val alarmStatusStr: String,
    val construcLocation: String,
    val construcTime: String,
    val construcType: String,
    val destSiteAddress: String,
    val destSiteName: String,
    val deviceNo: String,
    val deviceServiceEndDate: String,
    val direction: String,
    val driverName: String,
    val drumStatus: String,
    val duration: String,
    val enterpriseName: String,
    val grade: String,
    val isEnableVideo: Int,
    val lastReceiveTime: String?,
    val location: Int,
    val mileage: String,
    val onLineFlag: Int,
    val phone: String,
    val plateNo: String,
    val point: Point,
    val selfNo: String,
    val serviceStatus: String,
    val speed: String,
    val taskNo: String,
    val stopTime: String,
    val taskCubeCount: String,
    val oilPercentage: String?,
    val remainingOil: String?,
    val hasTask: Int,
    val vehicleId: Int,
    val vehicleType: String
)  : Parcelable{
    /**
     * Rebuilds the object by reading fields in the same sequence that writeToParcel uses, so
     * reordering, adding or removing a field means changing both in step. Non-null String fields
     * use !!, so a null in one of those slots throws NullPointerException. Only lastReceiveTime,
     * oilPercentage and remainingOil accept null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        Point.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!
    ) {

    }

    /**
     * 获取车牌号文本字符
     */
    val textNo: String get() {
        // For example, plateNo "A123" with selfNo "7" gives "A123 | 7". An empty selfNo gives just
        // "A123".
        return if(selfNo.isEmpty()) plateNo else "$plateNo | $selfNo"
    }

    /**
     * 获取速度文本字符
     */
    val speedText: String get() {
        // An empty speed is returned unchanged, and "--" is also kept as is. Any other value gets
        // a unit suffix, so "45" becomes "45km/h".
        return if (speed.length > 0) {
            if(speed == "--") speed else "${speed}km/h"
        } else {
            speed
        }
    }

    /**
     * 返回经纬度
     */
    fun getLatLng(): LatLng {
        return if(point.lat.isNullOrEmpty() || point.lng.isNullOrEmpty()) LatLng(0.0, 0.0) else LatLng(point.lat?.toDouble() ?: 0.0, point.lng?.toDouble() ?: 0.0)
    }

    /**
     * 返回经纬度 高德经纬度对象
     */
    val latLngPoint: LatLonPoint? get() {
        // Unlike getLatLng, this returns null when either coordinate is missing, so callers must
        // handle the null case. Latitude is passed first.
        return if(point.lat.isNullOrEmpty() || point.lng.isNullOrEmpty()) null else LatLonPoint(point.lat?.toDouble() ?: 0.0, point.lng?.toDouble() ?: 0.0)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeInt(alarmStatus)
        parcel.writeString(alarmStatusStr)
        parcel.writeString(construcLocation)
        parcel.writeString(construcTime)
        parcel.writeString(construcType)
        parcel.writeString(destSiteAddress)
        parcel.writeString(destSiteName)
        parcel.writeString(deviceNo)
        parcel.writeString(deviceServiceEndDate)
        parcel.writeString(direction)
        parcel.writeString(driverName)
        parcel.writeString(drumStatus)
        parcel.writeString(duration)
        parcel.writeString(enterpriseName)
        parcel.writeString(grade)
        parcel.writeInt(isEnableVideo)
        // writeString accepts null here, which matches the nullable readString in the constructor.
        parcel.writeString(lastReceiveTime)
        parcel.writeInt(location)
        parcel.writeString(mileage)
        parcel.writeInt(onLineFlag)
        parcel.writeString(phone)
        parcel.writeString(plateNo)
        // Point writes its own fields inline, with flags 0. It must stay between plateNo and
        // selfNo to match the constructor's read order.
        point.writeToParcel(parcel, 0)
        parcel.writeString(selfNo)
        parcel.writeString(serviceStatus)
        parcel.writeString(speed)
        parcel.writeString(taskNo)
        parcel.writeString(stopTime)
        parcel.writeString(taskCubeCount)
        parcel.writeString(oilPercentage)
        parcel.writeString(remainingOil)
        parcel.writeInt(hasTask)
        parcel.writeInt(vehicleId)
        parcel.writeString(vehicleType)
    }

    /**
     * Returns 0 because the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field with that name to
     * unparcel the class.
     */
    companion object CREATOR : Parcelable.Creator<VehInfoData> {
        override fun createFromParcel(parcel: Parcel): VehInfoData {
            return VehInfoData(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill in.
         */
        override fun newArray(size: Int): Array<VehInfoData?> {
            return arrayOfNulls(size)
        }
    }
}
