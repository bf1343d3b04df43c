package com.privavia.whereismytrain

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import com.privavia.whereismytrain.persistence.PersistenceManager
import com.privavia.whereismytrain.utils.StationCodesResolver
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

/** The app's singletons outlive a test; dropping them makes the next one open a clean database. */
fun resetSingletons() {
    for (singleton in listOf(PersistenceManager::class.java, StationCodesResolver::class.java)) {
        singleton.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper until the condition holds, while fetches run on their own threads. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the main screen and waits until it has fetched its boards. */
fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing }
    return activity
}

/** The rows a list shows, as its adapter makes them. */
fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

/** The texts a view shows, its children's included. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

fun shown(activity: Activity) = texts(activity.window.decorView)

val london: ZoneId = ZoneId.of("Europe/London")

/** Taken once, so that a reply and the expectations on it agree whenever the minute turns. */
private val testStart = LocalDateTime.now(london)

/** London time, minutes from the start of the tests, as the service writes it. */
fun hhmm(minutes: Long): String = testStart.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm"))

/** A local OpenLDBWS server for the app's national_rail_url, answering every request alike. */
class SoapServer(private val status: Int = 200, private val reply: String = soapReply()) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestBody.readBytes().decodeToString())
            val body = reply.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("national_rail_url", "http://127.0.0.1:${server.address.port}/ldb").commit()
    }

    override fun close() = server.stop(0)
}

fun service(std: String, etd: String, destination: String, extra: String = "", callingPoints: String = "") =
    "<lt8:service><lt4:std>$std</lt4:std><lt4:etd>$etd</lt4:etd>$extra" +
        "<lt5:origin><lt4:location><lt4:locationName>London Euston</lt4:locationName><lt4:crs>EUS</lt4:crs></lt4:location></lt5:origin>" +
        "<lt5:destination><lt4:location><lt4:locationName>$destination</lt4:locationName>" +
        (if (destination == "Manchester Piccadilly") "<lt4:via>via Crewe</lt4:via>" else "") + "</lt4:location></lt5:destination>" +
        "<lt8:subsequentCallingPoints><lt8:callingPointList>$callingPoints</lt8:callingPointList></lt8:subsequentCallingPoints></lt8:service>"

fun callingPoint(name: String, crs: String, st: String, et: String) =
    "<lt8:callingPoint><lt8:locationName>$name</lt8:locationName><lt8:crs>$crs</lt8:crs><lt8:st>$st</lt8:st><lt8:et>$et</lt8:et></lt8:callingPoint>"

/** A departure board from London Euston: an on-time, a late, a delayed and a cancelled train, a bus, and a message with a link. */
fun soapReply(
    trains: String = service(hhmm(10), "On time", "Manchester Piccadilly", "<lt4:platform>1</lt4:platform>",
        callingPoint("Crewe", "CRE", hhmm(60), "On time") + callingPoint("Manchester Piccadilly", "MAN", hhmm(90), hhmm(95))) +
        service(hhmm(20), hhmm(25), "Birmingham New Street", "<lt4:platform>2</lt4:platform><lt4:delayReason>A signalling fault</lt4:delayReason>",
            callingPoint("Coventry", "COV", hhmm(70), "Delayed")) +
        service(hhmm(30), "Delayed", "Liverpool Lime Street") +
        service(hhmm(40), "Cancelled", "Preston", "<lt4:cancelReason>A shortage of staff</lt4:cancelReason>",
            callingPoint("Crewe", "CRE", hhmm(100), "Cancelled")),
    buses: String = service(hhmm(15), "On time", "Watford Junction", "<lt4:platform>BUS</lt4:platform>"),
    message: String? = "Lifts are out of use. &lt;a href=\"https://localhost/lifts\" target=\"_blank\"&gt;Details&lt;/a&gt;"
) = """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>
<GetDepBoardWithDetailsResponse xmlns="http://thalesgroup.com/RTTI/2021-11-01/ldb/"><GetStationBoardResult xmlns:lt="http://thalesgroup.com/RTTI/2012-01-13/ldb/types"
 xmlns:lt4="http://thalesgroup.com/RTTI/2015-11-27/ldb/types" xmlns:lt5="http://thalesgroup.com/RTTI/2016-02-16/ldb/types" xmlns:lt8="http://thalesgroup.com/RTTI/2021-11-01/ldb/types">
<lt4:generatedAt>${ZonedDateTime.now(london).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)}</lt4:generatedAt>
<lt4:locationName>London Euston</lt4:locationName><lt4:crs>EUS</lt4:crs>${if (message == null) "" else "<lt4:nrccMessages><lt:message>$message</lt:message></lt4:nrccMessages>"}
<lt8:trainServices>$trains</lt8:trainServices><lt8:busServices>$buses</lt8:busServices></GetStationBoardResult></GetDepBoardWithDetailsResponse></soap:Body></soap:Envelope>"""
