/*
 * Carries latitude and longitude as nullable strings and makes them Parcelable.
 */
package com.jaltelio.site_client.model.response

import android.os.Parcel
import android.os.Parcelable

data class Point(
    val lat: String?,
    val lng: String?
) :Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(lat)
            writeString(lng)
        }
    }

    class Creator : Parcelable.Creator<Point> {
        /**
         * Reads lat and then lng, the same order writeToParcel writes them, so swapping either
         * side would exchange the two values.
         */
        override fun createFromParcel(parcel: Parcel) = Point(
            parcel.readString(), parcel.readString())
        override fun newArray(size: Int): Array<Point?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point> = Creator()
    }
}
