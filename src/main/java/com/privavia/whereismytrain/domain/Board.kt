package com.privavia.whereismytrain.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents the departure board at a location, for trains departing from [originCode] to [destinationCode].
 *
 * [lastUpdated] will be set to [NEVER], [boardId] to 0, and [updateStatus] will be set to [UpdateStatus.FAILED],
 * by default.
 *
 * @param lastUpdated when the board was last updated
 * @param boardId a unique identifier for this board
 * @param updateStatus the status of the last board update
 * @param originCode the code of the origin
 * @param destinationCode the code of the destination
 * @param messages a list of messages relating to this board
 * @param services a list of services scheduled to depart from this location
 */
data class Board(
    var lastUpdated: Long = NEVER,
    var boardId: Long = 0,
    var updateStatus: UpdateStatus = UpdateStatus.FAILED,
    var originCode: String? = null,
    var destinationCode: String? = null,
    var messages: ArrayList<Announcement>? = null,
    var services: ArrayList<Service>? = null
) : Parcelable {
    /**
     * Leaves lastUpdated at NEVER and updateStatus at FAILED, so a board built here reads as never
     * refreshed.
     */
    constructor(boardId: Long, originCode: String?, destinationCode: String?) : this() {
        this.boardId = boardId
        this.originCode = originCode
        this.destinationCode = destinationCode
    }

    /**
     * Argument order must match the write order in writeToParcel: lastUpdated, boardId, status,
     * origin, destination, messages, then services.
     */
    protected constructor(parcel: Parcel) : this(parcel.readLong(),
        parcel.readLong(),
        UpdateStatus.from(parcel.readInt()),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Announcement.CREATOR),
        parcel.createTypedArrayList(Service.CREATOR)) {}

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(lastUpdated)
        dest.writeLong(boardId)
        dest.writeInt(updateStatus.statusCode)
        dest.writeString(originCode)
        dest.writeString(destinationCode)
        // Messages go before services; swapping these two would make the reading constructor parse
        // each list with the wrong creator.
        dest.writeTypedList(messages)
        dest.writeTypedList(services)
    }

    companion object {
        /**
         * Zero marks a board that has not been updated yet.
         */
        val NEVER: Long = 0

        @JvmField
        val CREATOR = object: Parcelable.Creator<Board> {
            override fun createFromParcel(parcel: Parcel) = Board(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Board>(size)
        }
    }
}
