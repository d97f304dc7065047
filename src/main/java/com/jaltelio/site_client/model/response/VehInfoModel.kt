/*
 * Wraps a VehInfoData with a response code and message, and makes the whole response Parcelable.
 */
package com.jaltelio.site_client.model.response

import android.os.Parcel
import android.os.Parcelable

data class VehInfoModel(
    val code: Int,
    val data: VehInfoData,
    val message: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(code)
            // The nested data is written inline without its class name, so the read side must call
            // VehInfoData.CREATOR directly at this same position, between code and message.
            data.writeToParcel(this,0)
            writeString(message)
        }
    }

    companion object CREATOR : Parcelable.Creator<VehInfoModel> {

        override fun createFromParcel(source: Parcel): VehInfoModel {
            return source.run {
                VehInfoModel(readInt(),
                    VehInfoData.CREATOR.createFromParcel(this),
                    readString()!!)
            }
        }

        override fun newArray(size: Int): Array<VehInfoModel?> {
            return arrayOfNulls(size)
        }
    }
}
