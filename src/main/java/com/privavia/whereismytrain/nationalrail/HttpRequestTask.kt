/*
 * Fetches one departure board over SOAP and stores it, in three steps that getDataFromNationalRail
 * runs in order. First it marks the board PENDING and tells the listener. Then, on a new
 * background thread, post sends the request and read pulls the messages and services out of the
 * XML reply. Finally the result is saved and the listener hears of success on the main thread. Any
 * exception in the background step, whether from the connection, the parser or a missing field,
 * marks the board FAILED and reports an error instead. The reply's generatedAt time anchors every
 * HH:mm time the board holds, and departure uses it to turn each one into a full London date-time.
 */
package com.privavia.whereismytrain.nationalrail

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.util.Xml
import com.privavia.whereismytrain.BoardUpdatedListener
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.Destination
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.domain.UpdateStatus
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one board's departures from National Rail's Live Departure Boards web service
 * (OpenLDBWS) and stores them. The board is marked PENDING at once, and SUCCESS or FAILED once the
 * reply is in; the listener hears of each step on the main thread.
 *
 * The service's address and token come from the national_rail_url and national_rail_token
 * preferences, or else from the string resources of the same names.
 */
class HttpRequestTask(
    context: Context,
    private val boardId: Long,
    private val originCode: String,
    private val destinationCode: String?,
    private val listener: BoardUpdatedListener
) {
    /**
     * The address and token below are read once, when the task is built, so a changed preference
     * is used only by tasks built after it.
     */
    private val persistenceManager = PersistenceManager.getInstance(context)
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val url = preferences.getString("national_rail_url", context.getString(R.string.national_rail_url))
    private val token = preferences.getString("national_rail_token", context.getString(R.string.national_rail_token))

    fun getDataFromNationalRail() {
        // The status is stored before onPreUpdate, so a listener that reads the board there sees
        // PENDING.
        persistenceManager.updateBoardWithStatus(boardId, UpdateStatus.PENDING)
        listener.onPreUpdate()
        // The listener calls made after the request are posted to the main looper, so the listener
        // always runs on the main thread even though the work runs on a background thread.
        val mainThread = Handler(Looper.getMainLooper())
        Thread {
            try {
                // use closes the reply stream whether read returns or throws; the pair holds the
                // board's messages and its services.
                val (messages, services) = post().use { read(it) }
                // This line is reached only when the whole reply parsed; a failure anywhere above
                // skips the store and goes to the catch.
                persistenceManager.updateBoardWithMessagesAndServices(boardId, messages, services)
                mainThread.post { listener.onUpdateSuccess() }
            } catch (exception: Exception) {
                // Catching Exception rather than only IOException turns parse errors and a missing
                // required field into a FAILED board too, not just network errors.
                Log.w(TAG, "Board $boardId could not be updated", exception)
                persistenceManager.updateBoardWithStatus(boardId, UpdateStatus.FAILED)
                mainThread.post { listener.onUpdateError() }
            }
        }.start()
    }

    /**
     * Sends the GetDepBoardWithDetails request; an HTTP error, a SOAP fault among them, throws.
     */
    private fun post(): InputStream {
        // With a destination, the request adds it as filterCrs with filterType to; without one, it
        // sends no filter element.
        val filter = if (destinationCode != null) {
            "<ldb:filterCrs>$destinationCode</ldb:filterCrs><ldb:filterType>to</ldb:filterType>"
        } else {
            ""
        }
        // The token travels in the SOAP header and the station codes in the body, and NUM_ROWS
        // sets how many departures are asked for.
        val request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:soap=\"$SOAP_NAMESPACE\" xmlns:typ=\"$TOKEN_NAMESPACE\" xmlns:ldb=\"$LDB_NAMESPACE\">" +
                "<soap:Header><typ:AccessToken><typ:TokenValue>$token</typ:TokenValue></typ:AccessToken></soap:Header>" +
                "<soap:Body><ldb:GetDepBoardWithDetailsRequest><ldb:numRows>$NUM_ROWS</ldb:numRows>" +
                "<ldb:crs>$originCode</ldb:crs>$filter</ldb:GetDepBoardWithDetailsRequest></soap:Body></soap:Envelope>"

        // openConnection does not connect yet; the request goes out when the body is written
        // below.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The content type and the SOAPAction header together tell the service which operation the
        // envelope calls.
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        connection.setRequestProperty("SOAPAction", SOAP_ACTION)
        // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset; use closes
        // the stream so the whole body is sent before the reply is read.
        connection.outputStream.use { it.write(request.toByteArray()) }
        // For an error status, such as the 500 that comes with a SOAP fault, HttpURLConnection
        // throws an IOException here, and getDataFromNationalRail turns that into FAILED.
        return connection.inputStream
    }

    /**
     * Reads the board's messages, kept as HTML, and its train, bus and ferry services with their
     * subsequent calling points.
     */
    private fun read(reply: InputStream): Pair<List<String>, List<Service>> {
        // With namespaces processed, parser.name is the local name without its prefix, so the when
        // below matches tags whatever prefix the reply uses.
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // A null encoding lets the parser take the encoding from the reply itself.
        parser.setInput(reply, null)

        val messages = ArrayList<String>()
        val services = ArrayList<Service>()
        // This stays null until the generatedAt element appears; every time conversion below needs
        // it, and a reply without it is refused.
        var generatedAt: LocalDateTime? = null
        // The enclosing trainServices, busServices or ferryServices list sets this, so each
        // service takes the type of the list it sits in.
        var type = ServiceTypeEnum.TRAIN
        // Texts of the service being read, its destination's first; and of its calling point
        var fields = HashMap<String, String>()
        // This is non-null only between a callingPoint's start and end tags, which sends the
        // shared names st, et, crs and locationName into the point rather than the service.
        var point: HashMap<String, String>? = null
        // The list is replaced rather than cleared for each service, so the list already handed to
        // the previous Service is left untouched.
        var callingPoints = ArrayList<CallingPoint>()

        // Every event is visited once; only start tags and the end tags of callingPoint and
        // service do any work.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                // origin is skipped whole, so the first locationName, via and crs that a service
                // meets belong to its destination, and putIfAbsent keeps those first values.
                // Elements not named here are passed over, but their children still come through
                // this when.
                when (parser.name) {
                    "generatedAt" -> generatedAt = OffsetDateTime.parse(parser.nextText())
                            .atZoneSameInstant(LONDON).toLocalDateTime()
                    "message" -> messages.add(parser.nextText())
                    "trainServices" -> type = ServiceTypeEnum.TRAIN
                    "busServices" -> type = ServiceTypeEnum.BUS
                    "ferryServices" -> type = ServiceTypeEnum.FERRY
                    "service" -> {
                        // Each service starts with a fresh map, because putIfAbsent would
                        // otherwise keep the previous service's values.
                        fields = HashMap()
                        callingPoints = ArrayList()
                    }
                    "origin" -> skip(parser)
                    "callingPoint" -> point = HashMap()
                    "std", "etd", "platform", "delayReason", "cancelReason", "locationName", "via", "crs", "st", "et" ->
                        (point ?: fields).putIfAbsent(parser.name, parser.nextText())
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "callingPoint") {
                // The end of a callingPoint turns its texts into a CallingPoint; if st, crs or
                // locationName is absent, the !! throws and the whole board is marked FAILED.
                val (status, estimate) = estimate(point!!["et"], generatedAt!!)
                callingPoints.add(CallingPoint(point["crs"]!!, point["locationName"]!!,
                        departure(point["st"]!!, generatedAt), estimate, status))
                // Setting this back to null sends the service-level tags that follow to fields
                // again.
                point = null
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "service") {
                // A service is built at its end tag, after all its calling points, so it takes the
                // full list. Every parsed service gets the id 0.
                val (status, estimate) = estimate(fields["etd"], generatedAt!!)
                services.add(Service(0, type, fields["platform"], fields["delayReason"], fields["cancelReason"],
                        departure(fields["std"]!!, generatedAt), estimate, status,
                        Destination(fields["locationName"]!!, fields["via"]), callingPoints))
            }
        }
        // A reply with no generatedAt, such as a body holding no board, is refused, so an empty
        // answer is never stored as a success.
        if (generatedAt == null) {
            throw IOException("The reply holds no departure board")
        }
        return Pair(messages, services)
    }

    /**
     * This is called right after the origin start tag, so depth starts at 1, and the loop ends on
     * origin's matching end tag. For example, origin, location, /location, /origin moves the depth
     * 1, 2, 1, 0. Text events leave the depth as it is.
     */
    private fun skip(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * "On time", "Delayed" and "Cancelled" carry no time; any other estimate is a later time.
     */
    private fun estimate(estimate: String?, generatedAt: LocalDateTime): Pair<ServiceStatus, String?> {
        // Any other text is taken as an HH:mm time and marked LATE; a text that is not a time
        // makes LocalTime.parse throw, which fails the board.
        return when (estimate) {
            "On time" -> Pair(ServiceStatus.ON_TIME, null)
            "Delayed" -> Pair(ServiceStatus.DELAYED, null)
            "Cancelled" -> Pair(ServiceStatus.CANCELLED, null)
            else -> Pair(ServiceStatus.LATE, departure(estimate!!, generatedAt))
        }
    }

    /**
     * Puts an "HH:mm" time on the London date that brings it within twelve hours of when the
     * reply was generated, in the form DateUtils reads.
     */
    private fun departure(time: String, generatedAt: LocalDateTime): String {
        // The time starts on generatedAt's own date and is then moved by at most a day.
        var departure = generatedAt.toLocalDate().atTime(LocalTime.parse(time))
        // Suppose generatedAt is 1 Jan 23:50 and the time is 00:10. Then 1 Jan 00:10 is before 1
        // Jan 11:50, so it becomes 2 Jan 00:10.
        if (departure.isBefore(generatedAt.minusHours(12))) {
            departure = departure.plusDays(1)
        } else if (departure.isAfter(generatedAt.plusHours(12))) {
            // Suppose generatedAt is 2 Jan 00:05 and the time is 23:55. Then 2 Jan 23:55 is after
            // 2 Jan 12:05, so it becomes 1 Jan 23:55.
            departure = departure.minusDays(1)
        }
        // The result is the date, a T, then the time, so the hour and minute sit at characters 11
        // to 15.
        return departure.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    }

    companion object {
        private const val TAG = "HttpRequestTask"
        private const val NUM_ROWS = 10
        /**
         * These namespace constants are declared in the request envelope against the soap, typ and
         * ldb prefixes it uses.
         */
        private const val SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/"
        private const val TOKEN_NAMESPACE = "http://thalesgroup.com/RTTI/2013-11-28/Token/types"
        private const val LDB_NAMESPACE = "http://thalesgroup.com/RTTI/2021-11-01/ldb/"
        private const val SOAP_ACTION = "http://thalesgroup.com/RTTI/2012-01-13/ldb/GetDepBoardWithDetails"
        /**
         * generatedAt carries an offset, and converting it to this zone puts it on the same local
         * clock as the HH:mm times in the reply.
         */
        private val LONDON = ZoneId.of("Europe/London")
    }
}
