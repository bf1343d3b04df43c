/*
 * Data class describing one departure that can travel between Android components as a Parcel.
 * writeToParcel writes the fields in a fixed order, and the parcel constructor, reached through
 * CREATOR, reads them back in that same order. The enums are stored by constant name and rebuilt
 * with valueOf, so the writer and the reader must agree on those names.
 */
package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

data class Service(
    val serviceId: Long,
    val type: ServiceTypeEnum,
    val platform: String?,
    val delayReason: String?,
    val cancelReason: String?,
    val scheduledDeparture: String,
    val estimatedDeparture: String?,
    val status: ServiceStatus,
    var destination: Destination?,
    var callingPoints: ArrayList<CallingPoint>?
) : Parcelable {
    /**
     * The reads must match writeToParcel step for step. The !! on type, scheduledDeparture and
     * status throws if the parcel holds null for them, while the other strings stay nullable.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        ServiceTypeEnum.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        ServiceStatus.valueOf(parcel.readString()!!),
        parcel.readParcelable<Destination>(Destination::class.java.classLoader),
        parcel.createTypedArrayList(CallingPoint.CREATOR)
    )

    companion object {
        // @JvmField exposes CREATOR as a static field, which the Parcelable framework looks up.
        @JvmField
        val CREATOR: Parcelable.Creator<Service> = object : Parcelable.Creator<Service> {
            override fun createFromParcel(parcel: Parcel): Service {
                return Service(parcel)
            }

            override fun newArray(size: Int): Array<Service?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(serviceId)
        parcel.writeString(type.name)
        parcel.writeString(platform)
        parcel.writeString(delayReason)
        parcel.writeString(cancelReason)
        parcel.writeString(scheduledDeparture)
        parcel.writeString(estimatedDeparture)
        parcel.writeString(status.name)
        // A null callingPoints list is written as a null marker, so createTypedArrayList gives
        // back null rather than an empty list.
        parcel.writeParcelable(destination, flags)
        parcel.writeTypedList(callingPoints)
    }
}
