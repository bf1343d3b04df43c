/*
 * Data class for a station's departure board that can be sent as a Parcel, holding its services,
 * text messages, origin code and optional destination code. Each nested Service is written and
 * read through Service's own parcel methods.
 */
package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

data class StationBoard(
    val boardId: Long,
    val services: List<Service>,
    val messages: List<String>,
    val originCode: String,
    val destinationCode: String?
) : Parcelable {
    /**
     * The reads follow writeToParcel order. The !! makes reading fail if the services list,
     * messages list or originCode comes back null, while destinationCode may stay null.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.createTypedArrayList(Service.CREATOR)!!,
        parcel.createStringArrayList()!!,
        parcel.readString()!!,
        parcel.readString()
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StationBoard> = object : Parcelable.Creator<StationBoard> {
            override fun createFromParcel(parcel: Parcel): StationBoard {
                return StationBoard(parcel)
            }

            override fun newArray(size: Int): Array<StationBoard?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeTypedList calls each Service's writeToParcel in list order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(boardId)
        parcel.writeTypedList(services)
        parcel.writeStringList(messages)
        parcel.writeString(originCode)
        parcel.writeString(destinationCode)
    }
}
