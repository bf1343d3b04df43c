/*
 * Stores and loads departure boards in a local SQLite database through DatabaseHelper, with one
 * shared instance per process. A board row holds an origin code, an optional destination code, a
 * last-update time and a status code. Messages and services are linked to it by board id, and
 * calling points are linked to each service by the row id SQLite returned when that service was
 * inserted. Writers replace a board's messages and services wholesale, deleting before inserting.
 * getBoard reads the board row, then its messages and services, optionally with calling points,
 * and drops services that DateUtils.shouldDisplay rejects.
 */
package com.privavia.whereismytrain.persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privavia.whereismytrain.domain.Announcement
import com.privavia.whereismytrain.domain.Board
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.Destination
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.domain.UpdateStatus
import com.privavia.whereismytrain.utils.DateUtils

/**
 * Every read and write goes through the two database handles below, so all callers share the same
 * connection state.
 */
class PersistenceManager private constructor(context: Context) {
    companion object {
        private val TAG: String = "PersistenceManager"
        /**
         * Built on the first getInstance call. Contexts passed on later calls are ignored, because
         * the stored instance keeps the helper made from the first one.
         */
        private var instance: PersistenceManager? = null

        /**
         * Synchronized so two threads cannot both see a null instance and each build a separate
         * helper and database handle.
         */
        @Synchronized
        fun getInstance(context: Context): PersistenceManager {
            if (instance == null) {
                instance = PersistenceManager(context)
            }
            return instance!!
        }
    }

    private val databaseHelper = DatabaseHelper(context)
    /**
     * Both handles are opened eagerly in the constructor, so any schema creation or upgrade in
     * DatabaseHelper runs during the first getInstance call.
     */
    private val dbWritable: SQLiteDatabase = databaseHelper.writableDatabase
    private val dbReadable: SQLiteDatabase = databaseHelper.readableDatabase

    /**
     * The returned row id is the board id that every other method expects. SQLiteDatabase.insert
     * returns -1 on failure instead of throwing, so callers should check it before using it. Only
     * the two codes are written here; the other board columns are left for later updates.
     */
    fun saveNewBoard(originCode: String, destinationCode: String?): Long {
        val values = ContentValues()
        values.put(DatabaseHelper.COLUMN_ORIGIN_CODE, originCode)
        values.put(DatabaseHelper.COLUMN_DESTINATION_CODE, destinationCode)

        return dbWritable
            .insert(DatabaseHelper.TABLE_BOARDS, null, values)
    }

    /**
     * Changing a board's route makes its stored content meaningless, so the old messages and
     * services are removed first. The board is then reset to Board.NEVER with a SUCCESS status,
     * which shows it as never fetched rather than failed.
     */
    fun updateOriginAndDestinationBoard(
        boardId: Long,
        originCode: String,
        destinationCode: String?
    ) {
        deleteMessages(boardId)
        deleteServices(boardId)

        val values = ContentValues()
        values.put(DatabaseHelper.COLUMN_LAST_UPDATED, Board.NEVER)
        values.put(DatabaseHelper.COLUMN_SUCCESS, UpdateStatus.SUCCESS.statusCode)
        values.put(DatabaseHelper.COLUMN_ORIGIN_CODE, originCode)
        values.put(DatabaseHelper.COLUMN_DESTINATION_CODE, destinationCode)

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.update(
            DatabaseHelper.TABLE_BOARDS, values, selection,
            selectionArgs
        )
    }

    /**
     * Only the status column changes. The last-updated time, messages and services are left as
     * they were, so a failed refresh still leaves the previous fetch readable alongside the
     * failure code.
     */
    fun updateBoardWithStatus(boardId: Long, updateStatus: UpdateStatus
    ) {
        val values = ContentValues()
        values.put(DatabaseHelper.COLUMN_SUCCESS, updateStatus.statusCode)

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.update(
            DatabaseHelper.TABLE_BOARDS, values, selection,
            selectionArgs
        )
    }

    /**
     * Replaces a board's contents with a fresh fetch. Old messages and services are deleted before
     * any insert, so rows from two fetches never sit together after a successful return.
     */
    fun updateBoardWithMessagesAndServices(
        boardId: Long,
        messages: List<String>,
        services: List<Service>
    ) {
        deleteMessages(boardId)
        deleteServices(boardId)

        // Wall-clock milliseconds. getBoard later passes this stored value to getServices as the
        // reference time for filtering departures, rather than the time of the read.
        val now = System.currentTimeMillis()

        val values = ContentValues()
        values.put(DatabaseHelper.COLUMN_LAST_UPDATED, now)
        values.put(DatabaseHelper.COLUMN_SUCCESS, UpdateStatus.SUCCESS.statusCode)

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.update(
            DatabaseHelper.TABLE_BOARDS, values, selection,
            selectionArgs
        )

        // Messages are stored one row per string, in list order. An empty list leaves the board
        // with no messages after the delete above.
        for (message in messages) {
            val messageValues = ContentValues()
            messageValues.put(DatabaseHelper.COLUMN_BOARD_ID, boardId)
            messageValues.put(DatabaseHelper.COLUMN_MESSAGE, message)
            dbWritable.insert(DatabaseHelper.TABLE_MESSAGES, null, messageValues)
        }

        for (service in services) {
            val destination = service.destination

            val serviceType = service.type
            val platform = service.platform
            val delayReason = service.delayReason
            val cancelReason = service.cancelReason
            val scheduledDeparture = service.scheduledDeparture
            val estimatedDeparture = service.estimatedDeparture
            val status = service.status
            // Destination may be null. In that case both destination columns are stored as null,
            // and getServices rebuilds a Destination holding two nulls.
            val destinationCode = destination?.location
            val destinationVia = destination?.via
            val callingPoints = service.callingPoints

            val serviceValues = ContentValues()
            serviceValues.put(DatabaseHelper.COLUMN_BOARD_ID, boardId)
            serviceValues.put(DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE, scheduledDeparture)
            serviceValues.put(DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE, estimatedDeparture)
            // Enums are stored by their constant name. getServices and getCallingPoints rebuild
            // them with valueOf, so renaming a constant makes existing rows throw
            // IllegalArgumentException when read.
            serviceValues.put(DatabaseHelper.COLUMN_STATUS, status.name)
            serviceValues.put(DatabaseHelper.COLUMN_PLATFORM, platform)
            serviceValues.put(DatabaseHelper.COLUMN_SERVICE_TYPE, serviceType.name)
            serviceValues.put(DatabaseHelper.COLUMN_DESTINATION_CODE, destinationCode)
            serviceValues.put(DatabaseHelper.COLUMN_DESTINATION_VIA, destinationVia)
            serviceValues.put(DatabaseHelper.COLUMN_CANCEL_REASON, cancelReason)
            serviceValues.put(DatabaseHelper.COLUMN_DELAY_REASON, delayReason)

            // The new service row id becomes the foreign key for its calling points. This is why
            // calling points are inserted only after their service.
            val serviceId = dbWritable.insert(DatabaseHelper.TABLE_SERVICES, null, serviceValues)

            // callingPoints must be non-null. A null list throws here after the service row has
            // already been inserted, and the rest of the services are never written.
            for (callingPoint in callingPoints!!) {
                val stationCode = callingPoint.code
                val callingPointLocationName = callingPoint.locationName
                val callingPointSchedDep = callingPoint.scheduledDeparture
                val callingPointEstDep = callingPoint.estimatedDeparture
                val callingPointStatus = callingPoint.status

                val callingPointValues = ContentValues()
                callingPointValues.put(DatabaseHelper.COLUMN_SERVICE_ID, serviceId)
                callingPointValues.put(DatabaseHelper.COLUMN_LOCATION_NAME, callingPointLocationName)
                callingPointValues.put(DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE, callingPointSchedDep)
                callingPointValues.put(DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE, callingPointEstDep)
                callingPointValues.put(DatabaseHelper.COLUMN_STATUS, callingPointStatus.name)
                callingPointValues.put(DatabaseHelper.COLUMN_STATION_CODE, stationCode)

                dbWritable.insert(DatabaseHelper.TABLE_CALLING_POINTS, null, callingPointValues)
            }
        }
    }

    /**
     * Deletes by board id from the services table only. Calling-point rows are keyed by service id
     * and are not touched by this method.
     */
    private fun deleteServices(boardId: Long) {
        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.delete(
            DatabaseHelper.TABLE_SERVICES,
            selection, selectionArgs
        )
    }

    /**
     * Removes every message row for the board. A board with no messages deletes nothing and does
     * not fail.
     */
    private fun deleteMessages(boardId: Long) {
        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.delete(
            DatabaseHelper.TABLE_MESSAGES,
            selection, selectionArgs
        )
    }

    /**
     * Deletes only from the boards table. An id with no matching row deletes nothing and does not
     * throw.
     */
    fun deleteBoard(boardId: Long) {
        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        dbWritable.delete(DatabaseHelper.TABLE_BOARDS, selection, selectionArgs)
    }

    /**
     * includeCallingPoints defaults to false, which skips one extra query per service when calling
     * points are not needed. The board's id must exist, or the final non-null assertion throws
     * NullPointerException.
     */
    fun getBoard(boardId: Long, includeCallingPoints: Boolean = false): Board {
        val projection = arrayOf(
            DatabaseHelper.COLUMN_BOARD_ID,
            DatabaseHelper.COLUMN_ORIGIN_CODE,
            DatabaseHelper.COLUMN_DESTINATION_CODE,
            DatabaseHelper.COLUMN_SUCCESS,
            DatabaseHelper.COLUMN_LAST_UPDATED
        )

        val sortOrder = "${DatabaseHelper.COLUMN_BOARD_ID} ASC"

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        val cursor = dbReadable.query(
            DatabaseHelper.TABLE_BOARDS,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )

        var board: Board? = null

        // On an empty result, moveToFirst leaves the cursor after the last row. The isAfterLast
        // check is what separates a missing board from a found one.
        cursor.moveToFirst()
        if (!cursor.isAfterLast) {
            val originCode = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ORIGIN_CODE)
            )
            val destCode = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DESTINATION_CODE)
            )
            val lastUpdated = cursor.getLong(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_LAST_UPDATED)
            )
            val updateStatusInt = cursor.getInt(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SUCCESS)
            )
            // Converts the stored integer back into the enum written by updateBoardWithStatus or
            // the refresh methods.
            val updateStatus = UpdateStatus.from(updateStatusInt)

            board = Board(boardId, originCode, destCode)
            board.lastUpdated = lastUpdated
            board.updateStatus = updateStatus

            val messages = getMessages(boardId)
            board.messages = messages

            // The board's own last-update time is passed down, so departures are judged against
            // when the data was fetched. Reading stale data much later therefore does not hide
            // every service.
            val services = getServices(boardId, includeCallingPoints, lastUpdated)
            board.services = services
        }

        // Closed before returning in both the found and the missing case. The message and service
        // queries above use and close their own cursors.
        cursor.close()

        return board!!
    }

    /**
     * Returns every board id in ascending order, and an empty list when no boards exist.
     */
    fun getBoardIds(): List<Long> {
        val projection = arrayOf(DatabaseHelper.COLUMN_BOARD_ID)

        val sortOrder = "${DatabaseHelper.COLUMN_BOARD_ID} ASC"

        val cursor = dbReadable.query(
            DatabaseHelper.TABLE_BOARDS,
            projection,
            null,
            null,
            null,
            null,
            sortOrder
        )

        val boardIds = ArrayList<Long>()

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val boardId = cursor.getLong(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_BOARD_ID)
            )
            boardIds.add(boardId)

            cursor.moveToNext()
        }

        cursor.close()

        return boardIds
    }

    /**
     * Public so a caller can load one service's calling points on demand. getServices also uses it
     * when includeCallingPoints is true. Rows come back in ascending calling-point id.
     */
    fun getCallingPoints(serviceId: Long): ArrayList<CallingPoint> {
        val callingPointsList = ArrayList<CallingPoint>()

        val projection = arrayOf(
            DatabaseHelper.COLUMN_CALLING_POINT_ID, DatabaseHelper.COLUMN_LOCATION_NAME,
            DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE, DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE,
            DatabaseHelper.COLUMN_STATUS, DatabaseHelper.COLUMN_STATION_CODE
        )

        val selection = "${DatabaseHelper.COLUMN_SERVICE_ID} = ?"
        val selectionArgs = arrayOf(serviceId.toString())

        val sortOrder = "${DatabaseHelper.COLUMN_CALLING_POINT_ID} ASC"

        val cursor = dbReadable.query(
            DatabaseHelper.TABLE_CALLING_POINTS, projection, selection, selectionArgs, null, null,
            sortOrder
        )

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val stationCode = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATION_CODE)
            )
            val callingPointName = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_LOCATION_NAME)
            )
            val schedDepStr = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE)
            )
            val estDepStr = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE)
            )
            val statusStr = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATUS)
            )
            // Throws IllegalArgumentException if the stored name no longer matches a ServiceStatus
            // constant.
            val status = ServiceStatus.valueOf(statusStr)

            val callingPoint = CallingPoint(
                stationCode, callingPointName, schedDepStr, estDepStr, status
            )

            callingPointsList.add(callingPoint)

            cursor.moveToNext()
        }

        cursor.close()

        return callingPointsList
    }

    /**
     * Builds a Service for each stored row of the board in ascending service id, then keeps only
     * those that pass the display check.
     */
    private fun getServices(
        boardId: Long, includeCallingPoints: Boolean, lastUpdated: Long
    ): ArrayList<Service> {
        val services = ArrayList<Service>()

        val projection = arrayOf(
            DatabaseHelper.COLUMN_SERVICE_ID, DatabaseHelper.COLUMN_DESTINATION_CODE,
            DatabaseHelper.COLUMN_DESTINATION_VIA, DatabaseHelper.COLUMN_SERVICE_TYPE,
            DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE, DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE,
            DatabaseHelper.COLUMN_STATUS, DatabaseHelper.COLUMN_PLATFORM,
            DatabaseHelper.COLUMN_DELAY_REASON, DatabaseHelper.COLUMN_CANCEL_REASON
        )

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        val sortOrder = "${DatabaseHelper.COLUMN_SERVICE_ID} ASC"

        val cursor = dbReadable.query(
            DatabaseHelper.TABLE_SERVICES, projection, selection, selectionArgs, null, null,
            sortOrder
        )

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val serviceId = cursor.getLong(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SERVICE_ID)
            )
            val destCode = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DESTINATION_CODE)
            )
            val destVia = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DESTINATION_VIA)
            )
            val serviceTypeStr = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SERVICE_TYPE)
            )
            // Same rule as status: the stored name must match a current ServiceTypeEnum constant,
            // or valueOf throws.
            val serviceType = ServiceTypeEnum.valueOf(serviceTypeStr)
            val estDep = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ESTIMATED_DEPARTURE)
            )
            val schedDep = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_SCHEDULED_DEPARTURE)
            )
            val statusStr = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATUS)
            )
            val status = ServiceStatus.valueOf(statusStr)
            val platform = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_PLATFORM)
            )
            val delayReason = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DELAY_REASON)
            )
            val cancelReason = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CANCEL_REASON)
            )

            val destination = Destination(destCode, destVia)

            // Uses an empty list rather than null when calling points are skipped. Writing such a
            // Service back through updateBoardWithMessagesAndServices therefore passes the
            // non-null assertion and simply stores no calling points.
            val callingPoints = if (includeCallingPoints) getCallingPoints(serviceId) else ArrayList()

            val service = Service(
                serviceId, serviceType, platform, delayReason, cancelReason, schedDep, estDep,
                status, destination, callingPoints
            )

            // Filtered services stay in the database; they are only left out of this result.
            // Whether a service is kept depends on its scheduled and estimated times relative to
            // lastUpdated.
            if (DateUtils.shouldDisplay(schedDep, estDep, lastUpdated)) {
                services.add(service)
            }

            cursor.moveToNext()
        }

        cursor.close()

        return services
    }

    /**
     * Wraps each stored message string in an Announcement. A board with no message rows yields an
     * empty list, never null.
     */
    private fun getMessages(boardId: Long): ArrayList<Announcement> {
        val messages = ArrayList<Announcement>()

        val projection = arrayOf(DatabaseHelper.COLUMN_MESSAGE)

        val selection = "${DatabaseHelper.COLUMN_BOARD_ID} = ?"
        val selectionArgs = arrayOf(boardId.toString())

        val sortOrder = "${DatabaseHelper.COLUMN_BOARD_ID} ASC"

        val cursor = dbReadable.query(
            DatabaseHelper.TABLE_MESSAGES, projection, selection, selectionArgs, null, null,
            sortOrder
        )

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val message = cursor.getString(
                cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_MESSAGE)
            )

            messages.add(Announcement(message))

            cursor.moveToNext()
        }

        cursor.close()

        return messages
    }
}
