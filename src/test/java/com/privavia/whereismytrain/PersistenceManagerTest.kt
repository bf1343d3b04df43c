package com.privavia.whereismytrain

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.jakewharton.threetenabp.AndroidThreeTen
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.Destination
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.persistence.DatabaseHelper
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class PersistenceManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are the four tables whose columns and row counts the tests compare.
     */
    private val tables = listOf("boards", "messages", "services", "calling_points")

    @Before
    fun setUp() {
        resetSingletons()
        AndroidThreeTen.init(context)
    }

    /**
     * Column 1 of each table_info row is the column name, and the list keeps the declared order,
     * so a column out of place also fails the comparison.
     */
    private fun columns(database: SQLiteDatabase) = tables.associateWith { table ->
        database.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toList()
        }
    }

    @Test
    fun upgradesEachOldVersionToTheSchemaOfANewDatabase() {
        val fresh = DatabaseHelper(context).writableDatabase.use { columns(it) }
        // For each older version, the test builds that version's schema and then lets
        // DatabaseHelper upgrade it.
        for (version in 1..3) {
            context.deleteDatabase(DatabaseHelper.DATABASE_NAME)
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME), null).use { old ->
                old.execSQL("CREATE TABLE boards (board_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, origin_code VARCHAR, destination_code VARCHAR)")
                if (version > 1) {
                    // Running the helper's own upgrade from 1 builds the tables of version 2 or 3.
                    // A services row for board 99, which does not exist, is then planted.
                    DatabaseHelper(context).onUpgrade(old, 1, version)
                    old.insert("services", null, ContentValues().apply { put("board_id", 99) })
                }
                // Setting the version makes the next open upgrade from this version to the current
                // one.
                old.version = version
            }
            DatabaseHelper(context).writableDatabase.use {
                // The upgraded tables must have the same columns, in the same order, as a fresh
                // database, and the upgrade must leave services empty.
                assertEquals(fresh, columns(it))
                assertEquals(0, DatabaseUtils.queryNumEntries(it, "services"))
            }
        }
    }

    /**
     * The departure is the given number of minutes from now in London. lateBy adds an estimate
     * that many minutes after it and marks the service LATE.
     */
    private fun service(minutes: Long, lateBy: Long? = null) = Service(0, ServiceTypeEnum.TRAIN, null, null, null,
        LocalDateTime.now(london).plusMinutes(minutes).toString(), lateBy?.let { LocalDateTime.now(london).plusMinutes(minutes + it).toString() },
        if (lateBy == null) ServiceStatus.ON_TIME else ServiceStatus.LATE, Destination("Crewe", null),
        arrayListOf(CallingPoint("CRE", "Crewe", "2026-01-01T10:00", null, ServiceStatus.ON_TIME)))

    @Test
    fun replacesTheServicesAndLeavesOutThoseGoneMoreThanFiveMinutesAgo() {
        val persistenceManager = PersistenceManager.getInstance(context)
        val boardId = persistenceManager.saveNewBoard("EUS", null)
        // This first store is there only to be replaced: its message and its service at 30 minutes
        // must be gone after the second store.
        persistenceManager.updateBoardWithMessagesAndServices(boardId, listOf("Old"), listOf(service(30)))
        val shown = listOf(service(-4), service(-10, 8))
        // Relative to now, the services are: one scheduled 6 minutes ago, which is dropped; one 4
        // minutes ago, which is kept; and one scheduled 10 minutes ago but estimated 2 minutes
        // ago, which is kept because its estimate is within five minutes.
        persistenceManager.updateBoardWithMessagesAndServices(boardId, listOf("New"), listOf(service(-6)) + shown)

        val board = persistenceManager.getBoard(boardId)
        assertEquals(listOf("New"), board.messages!!.map { it.message })
        assertEquals(shown.map { it.scheduledDeparture }, board.services!!.map { it.scheduledDeparture })
    }

    @Test
    fun deletingABoardDeletesItsMessagesServicesAndCallingPoints() {
        val persistenceManager = PersistenceManager.getInstance(context)
        val kept = persistenceManager.saveNewBoard("PAD", null)
        val deleted = persistenceManager.saveNewBoard("EUS", null)
        // Each board gets one message, one service and one calling point.
        for (boardId in listOf(kept, deleted)) {
            persistenceManager.updateBoardWithMessagesAndServices(boardId, listOf("Lifts are out of use"), listOf(service(10)))
        }

        // Only the other board's rows remain, one row in each of the four tables.
        persistenceManager.deleteBoard(deleted)
        DatabaseHelper(context).readableDatabase.use { database ->
            assertEquals(listOf(1L, 1L, 1L, 1L), tables.map { DatabaseUtils.queryNumEntries(database, it) })
        }
    }
}
