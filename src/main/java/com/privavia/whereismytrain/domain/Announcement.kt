/*
 * Carries one message string across Android components by writing it to a Parcel and rebuilding it
 * through CREATOR.
 */
package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * @property message the raw message
 */
data class Announcement(
    val message: String
): Parcelable {
    /**
     * Throws if the parcel yields null, since message cannot be null.
     */
    protected constructor(parcel: Parcel) : this(parcel.readString()!!) {}

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<Announcement> {
            override fun createFromParcel(parcel: Parcel) = Announcement(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Announcement>(size)
        }
    }
}
