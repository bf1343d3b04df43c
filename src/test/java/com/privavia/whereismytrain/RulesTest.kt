/*
 * Robolectric tests of rules that hold without the main screen. They cover the station filter
 * behind the origin field, the minutes-until text of DateUtils, the stored codes of UpdateStatus
 * and Board's round trip through a Parcel. Each test calls the class it checks directly and
 * compares a fixed input with the expected output.
 */
package com.privavia.whereismytrain

import android.os.Bundle
import android.os.Parcel
import com.jakewharton.threetenabp.AndroidThreeTen
import com.privavia.whereismytrain.arrayadapters.StationNamesFilterAdapter
import com.privavia.whereismytrain.domain.Announcement
import com.privavia.whereismytrain.domain.Board
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.Destination
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.domain.UpdateStatus
import com.privavia.whereismytrain.utils.DateUtils
import com.privavia.whereismytrain.utils.StationCodesResolver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSingletons()

    @Test
    fun offersStationsByNameByAnyWordOfTheNameAndByCode() {
        val resolver = StationCodesResolver.getInstance(context)
        // The adapter gets every station name along with the code-to-name map, so it can match by
        // code as well as by name.
        val adapter = StationNamesFilterAdapter(context, android.R.layout.simple_dropdown_item_1line,
            resolver.allStationNames, resolver.codesToNames)
        // Filtering runs asynchronously, and the callback marks it done, so the items are read
        // only after the new results are in place.
        fun offered(prefix: String?): Set<String> {
            var done = false
            adapter.filter.filter(prefix) { done = true }
            idleUntil { done }
            return (0 until adapter.count).map { adapter.getItem(it)!! }.toSet()
        }

        // A prefix can cover several words of the name, such as Manchester P.
        assertEquals(setOf("Manchester Piccadilly"), offered("Manchester P"))
        // A lowercase prefix matches the start of any word, so oxf matches both Oxford and
        // Manchester Oxford Road.
        assertEquals(setOf("Oxford", "Manchester Oxford Road"), offered("oxf"))
        // A station code matches the station it names.
        assertEquals(setOf("Birmingham New Street"), offered("bhm"))
        assertEquals(emptySet<String>(), offered("xyz"))
        // A null prefix offers every station.
        assertEquals(resolver.allStationNames.toSet(), offered(null))
    }

    @Test
    fun tellsTheMinutesUntilADeparture() {
        AndroidThreeTen.init(context)
        // Thirty extra seconds keep each time inside its minute while the test runs, so 5 minutes
        // reads 5m rather than 4m.
        val now = LocalDateTime.now(ZoneId.of("Europe/London")).plusSeconds(30)

        // Zero minutes reads Due; whole hours drop the minutes, and 135 minutes reads 2h 15m.
        assertEquals(listOf("Due", "5m", "2h", "2h 15m"), listOf(0L, 5L, 120L, 135L).map {
            DateUtils.convertToFormattedMinutes(now.plusMinutes(it))
        })
    }

    @Test(expected = IllegalArgumentException::class)
    fun readsBackEachUpdateStatusCodeAndRefusesOthers() {
        // Codes 0, 1 and 2 read back as FAILED, SUCCESS and PENDING. The expected exception must
        // come from code 3; a failed assertion here would raise an AssertionError and fail the
        // test.
        assertEquals(listOf(UpdateStatus.FAILED, UpdateStatus.SUCCESS, UpdateStatus.PENDING), listOf(0, 1, 2).map { UpdateStatus.from(it) })
        UpdateStatus.from(3)
    }

    @Test
    fun passesABoardThroughABundle() {
        val board = Board(1, 2, UpdateStatus.SUCCESS, "EUS", "CRE", arrayListOf(Announcement("Lifts are out of use")),
            arrayListOf(Service(3, ServiceTypeEnum.TRAIN, "1", null, null, "10:00", "10:05", ServiceStatus.LATE,
                Destination("Manchester Piccadilly", "via Crewe"), arrayListOf(CallingPoint("CRE", "Crewe", "11:00", null, ServiceStatus.ON_TIME)))))
        // The board is written inside a Bundle, as when it is passed between screens.
        val parcel = Parcel.obtain()
        parcel.writeBundle(Bundle().apply { putParcelable("board", board) })
        // The position is rewound to the start, so reading begins where writing began.
        parcel.setDataPosition(0)

        // The class loader lets the Bundle build a Board when it unparcels; the board read back
        // must equal the one written.
        assertEquals(board, parcel.readBundle(Board::class.java.classLoader)!!.getParcelable<Board>("board"))
    }
}
