/*
 * Robolectric tests of HttpRequestTask against a local SoapServer. fetch saves a board from EUS,
 * runs the task while the server is open and waits until the listener has been called twice: once
 * before the request, then once for success or error. Each test then checks the order of those
 * calls, the request the server received and what the board stores.
 */
package com.privavia.whereismytrain

import com.jakewharton.threetenabp.AndroidThreeTen
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.domain.UpdateStatus
import com.privavia.whereismytrain.nationalrail.HttpRequestTask
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpRequestTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The listener appends each call to this list, so the tests can check both which calls were
     * made and their order.
     */
    private val calls = ArrayList<String>()
    /**
     * Set by fetch before the task starts, so onPreUpdate reads the right board.
     */
    private var boardId = 0L
    private val listener = object : BoardUpdatedListener {
        override fun onNoUpdate() { calls.add("none") }
        override fun onUpdateSuccess() { calls.add("success") }
        override fun onUpdateError() { calls.add("error") }
        // Read here, before the request's thread starts, as the board's status can't yet have moved on.
        override fun onPreUpdate() { calls.add("pre ${PersistenceManager.getInstance(context).getBoard(boardId).updateStatus}") }
    }

    @Before
    fun setUp() {
        resetSingletons()
        AndroidThreeTen.init(context)
    }

    private fun fetch(server: SoapServer, destinationCode: String?): Long {
        boardId = PersistenceManager.getInstance(context).saveNewBoard("EUS", destinationCode)
        server.use {
            HttpRequestTask(context, boardId, "EUS", destinationCode, listener).getDataFromNationalRail()
            // Two calls means onPreUpdate plus either onUpdateSuccess or onUpdateError, so the
            // background thread has finished by the time the server closes.
            idleUntil { calls.size == 2 }
        }
        return boardId
    }

    @Test
    fun storesTheBoardTheServiceSends() {
        val server = SoapServer()
        val boardId = fetch(server, "MAN")

        assertEquals(listOf("pre PENDING", "success"), calls)
        val request = server.requests.single()
        // The destination makes the request carry the MAN filter straight after the origin code.
        assertTrue(request.contains("<ldb:crs>EUS</ldb:crs><ldb:filterCrs>MAN</ldb:filterCrs><ldb:filterType>to</ldb:filterType>"))
        val board = PersistenceManager.getInstance(context).getBoard(boardId, true)
        assertEquals(UpdateStatus.SUCCESS, board.updateStatus)
        // The message comes back as HTML with its link markup intact.
        assertEquals("Lifts are out of use. <a href=\"https://localhost/lifts\" target=\"_blank\">Details</a>", board.messages!!.single().message)
        val services = board.services!!
        // The canned reply holds four trains, with statuses on time, late, delayed and cancelled,
        // followed by one bus; the bus shows that the list type sets each service's type.
        assertEquals(listOf(ServiceStatus.ON_TIME, ServiceStatus.LATE, ServiceStatus.DELAYED, ServiceStatus.CANCELLED, ServiceStatus.ON_TIME),
            services.map { it.status })
        assertEquals(ServiceTypeEnum.BUS, services[4].type)
        assertEquals("BUS", services[4].platform)
        assertEquals("via Crewe", services[0].destination!!.via)
        assertEquals("A signalling fault", services[1].delayReason)
        assertEquals("A shortage of staff", services[3].cancelReason)
        val late = services[1]
        // Characters 11 to 15 of the stored date-time are its HH:mm. Comparing the strings works
        // because both are in the same fixed format.
        assertEquals(hhmm(25), late.estimatedDeparture!!.substring(11, 16))
        assertTrue(late.estimatedDeparture > late.scheduledDeparture)
        val callingPoints = services[0].callingPoints!!
        // The first train calls at Crewe and then Manchester, and the second calling point's et is
        // a time, so that point is LATE.
        assertEquals(listOf("CRE", "MAN"), callingPoints.map { it.code })
        assertEquals(listOf(ServiceStatus.ON_TIME, ServiceStatus.LATE), callingPoints.map { it.status })
    }

    @Test
    fun aSoapFaultMarksTheBoardFailed() {
        val fault = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>" +
            "<faultcode>soap:Client</faultcode><faultstring>Unknown crs</faultstring></soap:Fault></soap:Body></soap:Envelope>"
        // A 500 status makes the connection throw before anything is parsed, so the error path
        // runs.
        val boardId = fetch(SoapServer(500, fault), null)

        assertEquals(listOf("pre PENDING", "error"), calls)
        assertEquals(UpdateStatus.FAILED, PersistenceManager.getInstance(context).getBoard(boardId).updateStatus)
    }
}
