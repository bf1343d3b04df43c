package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a single location that a [Service] will call at on the way to its final destination.
 *
 * @property code The code of this location.
 * @property locationName The name of this location.
 * @property scheduledDeparture The scheduled time that this train leaves from this location.
 * @property estimatedDeparture The time that this train is actually leaving from this location.
 * @property status The status of this train at this location.
 */
data class CallingPoint(
    val code: String,
    val locationName: String,
    val scheduledDeparture: String,
    val estimatedDeparture: String?,
    val status: ServiceStatus
): Parcelable {
    /**
     * Reads in the same order writeToParcel writes: code, name, scheduled departure, estimated
     * departure, then status.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        ServiceStatus.valueOf(parcel.readString()!!)
    ) {}

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(locationName)
        dest.writeString(scheduledDeparture)
        dest.writeString(estimatedDeparture)
        // Status is sent as its enum name and restored with valueOf, so the name must match a
        // ServiceStatus constant.
        dest.writeString(status.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CallingPoint> {
            override fun createFromParcel(parcel: Parcel) = CallingPoint(parcel)
            override fun newArray(size: Int) = arrayOfNulls<CallingPoint>(size)
        }
    }
}
