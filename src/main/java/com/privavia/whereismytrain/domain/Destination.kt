package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * Denotes where a service is going to.
 *
 * @property location The name of the destination
 * @property via A message describing additional information regarding this destination
 */
data class Destination(
    val location: String,
    val via: String?
): Parcelable {
    /**
     * Reads location then via, matching the write order; via may be null.
     */
    protected constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()) {}

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(location)
        dest.writeString(via)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Destination> {
            override fun createFromParcel(parcel: Parcel) = Destination(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Destination>(size)
        }
    }
}
