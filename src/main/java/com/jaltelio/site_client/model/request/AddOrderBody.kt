/*
 * Holds the fields of a new order request and implements Parcelable so an instance can be passed
 * between Android components inside an Intent or Bundle. writeToParcel writes the properties in
 * constructor order, and CREATOR.createFromParcel reads them back in that same order. The two
 * lists must stay aligned: adding, removing or reordering a field on one side only shifts every
 * later read. Nullable properties pass straight through readString, while non-null ones are
 * asserted with !!.
 */
package com.jaltelio.site_client.model.request

import android.os.Parcel
import android.os.Parcelable

/**
 * 新建需求
 *
 * @property contact 联系人
 * @property contactPhone  联系电话
 * @property buildUnit     建设单位
 * @property construcLocation 施工位置
 * @property construcType 施工部位
 * @property construcTime 施工日期
 * @property grade  等级
 * @property requstSpecial 是否有特殊需求
 * @property state 状态
 */
data class AddOrderBody(
    val id: String?,
    val siteId: String,
    val operId: String,
    val contact: String,
    val contactPhone: String,
    val buildUnit: String,
    val construcLocation: String,
    val construcType: String,
    val construcTime: String,
    val grade: String,
    val specialConcrete:String? ,
    val requstSpecial: Int,
    val fibre: String?,
    val expansive: String?,
    val refuseLap: String?,
    val earlyStrength: String?,
    val otherType: String?,
    val startInterval: String?,
    val togeInfor: Int,
    val state: Int,
    val orderCubeCount: String,
    val slump: String,
    val imperviousLevel: String,
    val address: String,
    val remark: String): Parcelable {
        /**
         * The Parcelable mechanism looks up the named companion CREATOR to rebuild instances;
         * because it is the companion object, it is reachable as AddOrderBody.CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<AddOrderBody> {
            override fun createFromParcel(parcel: Parcel): AddOrderBody {
                // Reads values in exactly the writeToParcel sequence; the three readInt calls sit
                // at positions 12, 19 and 20, matching requstSpecial, togeInfor and state. If the
                // parcel holds null where a non-null property is expected, the !! throws
                // NullPointerException.
                return AddOrderBody(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                ) }

            /**
             * Returns an array of the requested size filled with nulls, for the caller to
             * populate.
             */
            override fun newArray(size: Int): Array<AddOrderBody?> {
                return arrayOfNulls(size)
            } }

    /**
     * Writes all 25 properties in constructor order, using writeInt for the three Int fields and
     * writeString for the rest, which also accepts null for the optional ones; flags is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(siteId)
        parcel.writeString(operId)
        parcel.writeString(contact)
        parcel.writeString(contactPhone)
        parcel.writeString(buildUnit)
        parcel.writeString(construcLocation)
        parcel.writeString(construcType)
        parcel.writeString(construcTime)
        parcel.writeString(grade)
        parcel.writeString(specialConcrete)
        parcel.writeInt(requstSpecial)
        parcel.writeString(fibre)
        parcel.writeString(expansive)
        parcel.writeString(refuseLap)
        parcel.writeString(earlyStrength)
        parcel.writeString(otherType)
        parcel.writeString(startInterval)
        parcel.writeInt(togeInfor)
        parcel.writeInt(state)
        parcel.writeString(orderCubeCount)
        parcel.writeString(slump)
        parcel.writeString(imperviousLevel)
        parcel.writeString(address)
        parcel.writeString(remark)
    }

    /**
     * Returns 0 because only strings and ints are written, with no file descriptors in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }
}
