package com.privavia.whereismytrain.persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        db.execSQL("PRAGMA foreign_keys=ON")
    }

    /**
     * Boards are created before messages and services, and services before calling points, because
     * each later table names an earlier one in its FOREIGN KEY clause.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_BOARDS)
        db.execSQL(SQL_CREATE_MESSAGES)
        db.execSQL(SQL_CREATE_SERVICES)
        db.execSQL(SQL_CREATE_CALLING_POINTS)
        // The ALTER statements add the columns that the upgrade steps add, giving a new database
        // the same layout as one migrated from version 1.
        db.execSQL(SQL_ADD_LAST_UPDATED)
        db.execSQL(SQL_ADD_SUCCESS)
        db.execSQL(SQL_ADD_STATUS_CALLING_POINTS)
        db.execSQL(SQL_ADD_STATUS_SERVICES)
        db.execSQL(SQL_ADD_ESTIMATED_CALLING_POINTS)
        db.execSQL(SQL_ADD_ESTIMATED_SERVICES)
        db.execSQL(SQL_ADD_SCHEDULED_CALLING_POINTS)
        db.execSQL(SQL_ADD_SCHEDULED_SERVICES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step runs when the upgrade crosses its version
        if (oldVersion == 1 && newVersion >= 2) {
            // A version 1 database holds only the boards table, so this step adds the three child
            // tables and the two board columns.
            db.execSQL(SQL_CREATE_MESSAGES)
            db.execSQL(SQL_CREATE_SERVICES)
            db.execSQL(SQL_CREATE_CALLING_POINTS)
            db.execSQL(SQL_ADD_LAST_UPDATED)
            db.execSQL(SQL_ADD_SUCCESS)
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL(SQL_ADD_STATUS_CALLING_POINTS)
            db.execSQL(SQL_ADD_STATUS_SERVICES)
            db.execSQL(SQL_ADD_ESTIMATED_CALLING_POINTS)
            db.execSQL(SQL_ADD_ESTIMATED_SERVICES)
            db.execSQL(SQL_ADD_SCHEDULED_CALLING_POINTS)
            db.execSQL(SQL_ADD_SCHEDULED_SERVICES)
            // Stored rows are cleared after the new columns are added, so no service or calling
            // point is left with those columns empty; boards are kept.
            db.execSQL(SQL_TRUNCATE_MESSAGES)
            db.execSQL(SQL_TRUNCATE_SERVICES)
            db.execSQL(SQL_TRUNCATE_CALLING_POINTS)
        }
        // Example: going from 2 to 4 skips the first block and runs the second block and this one.
        if (oldVersion < 4 && newVersion >= 4) {
            // Services are pruned before calling points, so calling points whose service was just
            // removed for lacking a board are caught by the last delete too.
            db.execSQL(SQL_DELETE_NON_EXISTENT_SERVICES)
            db.execSQL(SQL_DELETE_NON_EXISTENT_MESSAGES)
            db.execSQL(SQL_DELETE_NON_EXISTENT_CALLING_POINTS)
        }

    }

    /**
     * Passes the versions straight through; with oldVersion above newVersion, such as 4 to 3, none
     * of the three conditions holds, so nothing runs. Overriding this also keeps
     * SQLiteOpenHelper's default downgrade, which throws, from running.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }


    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion.
         */
        val DATABASE_VERSION = 4
        val DATABASE_NAME = "LiveBoard.db"

        val TABLE_BOARDS = "boards"

        val TABLE_MESSAGES = "messages"


        val TABLE_SERVICES = "services"

        val TABLE_CALLING_POINTS = "calling_points"


        val COLUMN_MESSAGE = "message"
        val COLUMN_SERVICE_TYPE = "service_type"
        val COLUMN_STA = "sta"
        val COLUMN_LAST_UPDATED = "last_updated"
        val COLUMN_ETA = "eta"
        val COLUMN_SUCCESS = "success"
        val COLUMN_PLATFORM = "platform"
        val COLUMN_DELAY_REASON = "delay_reason"
        val COLUMN_CANCEL_REASON = "cancel_reason"
        val COLUMN_STD = "std"
        val COLUMN_SCHEDULED_DEPARTURE = "scheduled_departure"
        val COLUMN_ETD = "etd"
        val COLUMN_ESTIMATED_DEPARTURE = "estimated_departure"
        val COLUMN_STATUS = "status"
        val COLUMN_BOARD_ID = "board_id"


        val COLUMN_SERVICE_ID = "service_id"
        val COLUMN_CALLING_POINT_ID = "calling_point_id"
        val COLUMN_ORIGIN_CODE = "origin_code"
        /**
         * Used as a column name in both the boards table and the services table.
         */
        val COLUMN_DESTINATION_CODE = "destination_code"
        val COLUMN_DESTINATION_VIA = "destination_via"
        val COLUMN_LOCATION_NAME = "location_name"
        val COLUMN_SCHEDULED_TIME = "scheduled_time"
        val COLUMN_ESTIMATED_TIME = "estimated_time"
        val COLUMN_ACTUAL_TIME = "actual_time"
        val COLUMN_STATION_CODE = "station_code"

        /**
         * Deletes calling points whose service_id matches no row in services.
         */
        private val SQL_DELETE_NON_EXISTENT_CALLING_POINTS = "DELETE FROM " +
                TABLE_CALLING_POINTS + " WHERE " + COLUMN_SERVICE_ID + " NOT IN (SELECT " +
                COLUMN_SERVICE_ID + " FROM " + TABLE_SERVICES + ")"
        private val SQL_DELETE_NON_EXISTENT_SERVICES = "DELETE FROM " +
                TABLE_SERVICES + " WHERE " + COLUMN_BOARD_ID + " NOT IN (SELECT " +
                COLUMN_BOARD_ID + " FROM " + TABLE_BOARDS + ")"

        private val SQL_DELETE_NON_EXISTENT_MESSAGES = "DELETE FROM " +
                TABLE_MESSAGES + " WHERE " + COLUMN_BOARD_ID + " NOT IN (SELECT " +
                COLUMN_BOARD_ID + " FROM " + TABLE_BOARDS + ")"


        /**
         * AUTOINCREMENT keeps SQLite from reusing an id once its row is deleted.
         */
        private val SQL_CREATE_CALLING_POINTS = "CREATE TABLE $TABLE_CALLING_POINTS (" +
                "$COLUMN_CALLING_POINT_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "$COLUMN_SERVICE_ID INTEGER NOT NULL," +
                "$COLUMN_LOCATION_NAME VARCHAR, " +
                "$COLUMN_SCHEDULED_TIME VARCHAR, " +
                "$COLUMN_ESTIMATED_TIME VARCHAR, " +
                "$COLUMN_ACTUAL_TIME VARCHAR, " +
                "$COLUMN_STATION_CODE VARCHAR, FOREIGN KEY($COLUMN_SERVICE_ID) REFERENCES $TABLE_SERVICES($COLUMN_SERVICE_ID) ON DELETE CASCADE  )"


        private val SQL_CREATE_SERVICES = "CREATE TABLE " + TABLE_SERVICES + " (" +
                COLUMN_SERVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                COLUMN_BOARD_ID + " INTEGER NOT NULL," +
                COLUMN_SERVICE_TYPE + " VARCHAR, " +
                COLUMN_STA + " VARCHAR, " +
                COLUMN_ETA + " VARCHAR, " +
                COLUMN_PLATFORM + " VARCHAR, " +
                COLUMN_DELAY_REASON + " VARCHAR, " +
                COLUMN_CANCEL_REASON + " VARCHAR, " +
                COLUMN_STD + " VARCHAR, " +
                COLUMN_ETD + " VARCHAR, " +
                COLUMN_DESTINATION_CODE + " VARCHAR, " +
                COLUMN_DESTINATION_VIA + " VARCHAR, FOREIGN KEY(" +
                COLUMN_BOARD_ID + ") REFERENCES " + TABLE_BOARDS + "(" + COLUMN_BOARD_ID +
                ") ON DELETE CASCADE  )"


        /**
         * Messages have no key of their own; each row is tied only to its board.
         */
        private val SQL_CREATE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + " (" +
                COLUMN_BOARD_ID + " INTEGER NOT NULL," +
                COLUMN_MESSAGE + " VARCHAR, FOREIGN KEY(" +
                COLUMN_BOARD_ID + ") REFERENCES " + TABLE_BOARDS + "(" + COLUMN_BOARD_ID +
                ") ON DELETE CASCADE  )"


        private val SQL_CREATE_BOARDS = "CREATE TABLE " + TABLE_BOARDS + " (" +
                COLUMN_BOARD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                COLUMN_ORIGIN_CODE + " VARCHAR," +
                COLUMN_DESTINATION_CODE + " VARCHAR )"


        /**
         * Each ALTER statement runs once, from onCreate or from a single upgrade step; running one
         * again on the same table fails because the column already exists.
         */
        private val SQL_ADD_LAST_UPDATED = "ALTER TABLE " + TABLE_BOARDS +
                " ADD COLUMN " + COLUMN_LAST_UPDATED + " INTEGER"
        private val SQL_ADD_SUCCESS = "ALTER TABLE " + TABLE_BOARDS +
                " ADD COLUMN " + COLUMN_SUCCESS + " INTEGER"

        private val SQL_ADD_STATUS_SERVICES = "ALTER TABLE " + TABLE_SERVICES +
                " ADD COLUMN " + COLUMN_STATUS + " VARCHAR"

        private val SQL_ADD_STATUS_CALLING_POINTS = "ALTER TABLE " + TABLE_CALLING_POINTS +
                " ADD COLUMN " + COLUMN_STATUS + " VARCHAR"

        private val SQL_ADD_SCHEDULED_SERVICES = "ALTER TABLE " + TABLE_SERVICES +
                " ADD COLUMN " + COLUMN_SCHEDULED_DEPARTURE + " VARCHAR"

        private val SQL_ADD_SCHEDULED_CALLING_POINTS = "ALTER TABLE " + TABLE_CALLING_POINTS +
                " ADD COLUMN " + COLUMN_SCHEDULED_DEPARTURE + " VARCHAR"

        private val SQL_ADD_ESTIMATED_SERVICES = "ALTER TABLE " + TABLE_SERVICES +
                " ADD COLUMN " + COLUMN_ESTIMATED_DEPARTURE + " VARCHAR"

        private val SQL_ADD_ESTIMATED_CALLING_POINTS = "ALTER TABLE " + TABLE_CALLING_POINTS +
                " ADD COLUMN " + COLUMN_ESTIMATED_DEPARTURE + " VARCHAR"

        /**
         * SQLite has no TRUNCATE statement, so a DELETE with no WHERE clause removes every row.
         */
        private val SQL_TRUNCATE_CALLING_POINTS = "DELETE FROM $TABLE_CALLING_POINTS"
        private val SQL_TRUNCATE_MESSAGES = "DELETE FROM $TABLE_MESSAGES"
        private val SQL_TRUNCATE_SERVICES = "DELETE FROM $TABLE_SERVICES"
    }


}
