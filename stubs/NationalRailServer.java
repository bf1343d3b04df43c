// Stand-in for National Rail's Live Departure Boards web service (OpenLDBWS), which cannot be
// reached here. It answers the GetDepBoardWithDetails SOAP request with departures computed from
// the request (crs, filterCrs, numRows), the London clock and the small timetable below; a crs it
// does not know gets a SOAP fault with HTTP 500.
//
// Run: java stubs/NationalRailServer.java PORT   (port 0 picks a free one; it listens on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NationalRailServer {
    static final ZoneId LONDON = ZoneId.of("Europe/London");
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    static final Map<String, String> STATIONS = Map.ofEntries(
            Map.entry("EUS", "London Euston"), Map.entry("WFJ", "Watford Junction"), Map.entry("MKC", "Milton Keynes Central"),
            Map.entry("COV", "Coventry"), Map.entry("BHM", "Birmingham New Street"), Map.entry("SOT", "Stoke-on-Trent"),
            Map.entry("MAN", "Manchester Piccadilly"), Map.entry("CRE", "Crewe"), Map.entry("LIV", "Liverpool Lime Street"),
            Map.entry("KGX", "London King's Cross"), Map.entry("PBO", "Peterborough"), Map.entry("DON", "Doncaster"),
            Map.entry("YRK", "York"), Map.entry("NCL", "Newcastle"), Map.entry("EDB", "Edinburgh"),
            Map.entry("PAD", "London Paddington"), Map.entry("RDG", "Reading"), Map.entry("BTH", "Bath Spa"),
            Map.entry("BRI", "Bristol Temple Meads"), Map.entry("WAT", "London Waterloo"), Map.entry("CLJ", "Clapham Junction"),
            Map.entry("WOK", "Woking"), Map.entry("GLD", "Guildford"), Map.entry("PMH", "Portsmouth Harbour"),
            Map.entry("RYP", "Ryde Pier Head"), Map.entry("OXF", "Oxford"), Map.entry("CBG", "Cambridge"));

    /** A route: type, via text or null, first and last departure (minutes of the day), interval, then each stop with its minutes from the first. */
    record Route(String type, String via, int first, int last, int interval, Object... stops) {
        String crs(int stop) { return (String) stops[2 * stop]; }
        int minutes(int stop) { return (Integer) stops[2 * stop + 1]; }
        int size() { return stops.length / 2; }
        /** The same route run the other way, with the same pattern of departures. */
        Route reversed() {
            Object[] back = new Object[stops.length];
            for (int stop = 0; stop < size(); stop++) {
                back[2 * stop] = crs(size() - 1 - stop);
                back[2 * stop + 1] = minutes(size() - 1) - minutes(size() - 1 - stop);
            }
            return new Route(type, via, first, last, interval, back);
        }
    }

    static final List<Route> TIMETABLE = new ArrayList<>();
    static {
        for (Route route : List.of(
                new Route("train", null, 6 * 60, 22 * 60, 20, "EUS", 0, "WFJ", 16, "MKC", 35, "COV", 62, "BHM", 82),
                new Route("train", "via Stoke-on-Trent", 6 * 60 + 10, 21 * 60, 30, "EUS", 0, "MKC", 31, "SOT", 84, "MAN", 126),
                new Route("train", null, 6 * 60 + 25, 20 * 60, 60, "EUS", 0, "MKC", 31, "CRE", 100, "LIV", 135),
                new Route("train", null, 6 * 60, 20 * 60, 30, "KGX", 0, "PBO", 45, "DON", 95, "YRK", 115, "NCL", 170, "EDB", 260),
                new Route("train", "via Bath Spa", 6 * 60 + 5, 22 * 60, 30, "PAD", 0, "RDG", 25, "BTH", 72, "BRI", 90),
                new Route("train", "via Guildford", 5 * 60 + 30, 23 * 60, 30, "WAT", 0, "CLJ", 7, "WOK", 25, "GLD", 35, "PMH", 95),
                new Route("ferry", null, 6 * 60 + 15, 22 * 60 + 15, 60, "PMH", 0, "RYP", 22),
                new Route("bus", null, 6 * 60 + 30, 20 * 60 + 30, 60, "OXF", 0, "MKC", 75, "CBG", 200))) {
            TIMETABLE.add(route);
            TIMETABLE.add(route.reversed());
        }
    }

    static final List<String> DELAY_REASONS = List.of("This train has been delayed by a signalling fault",
            "This service has been delayed by a late running train in front", "This service has been delayed by bad weather");
    static final List<String> CANCEL_REASONS = List.of("This train has been cancelled because of a shortage of staff",
            "This service has been cancelled because of a fault on this train");
    static final Map<String, List<String>> MESSAGES = Map.of(
            "EUS", List.of("Lifts to platforms 8 to 11 are out of use."),
            "WAT", List.of("Engineering works between Woking and Guildford this Sunday. "
                    + "<a href=\"https://www.nationalrail.co.uk/service-disruptions/\">Plan your journey</a>"));

    /** One departure of a route: its day, its number that day, and how it runs. */
    record Run(Route route, LocalDateTime start, int number) {
        LocalDateTime at(int stop) { return start.plusMinutes(route.minutes(stop)); }
        // Some runs are late by a few minutes, some delayed with no estimate, some cancelled
        int seed() { return number + TIMETABLE.indexOf(route) * 3; }
        boolean cancelled() { return seed() % 11 == 5; }
        boolean delayed() { return !cancelled() && seed() % 7 == 3; }
        int lateBy() { return cancelled() || delayed() || seed() % 4 != 1 ? 0 : 3 + seed() % 9; }
        String expected(int stop) {
            return cancelled() ? "Cancelled" : delayed() ? "Delayed" : lateBy() > 0 ? at(stop).plusMinutes(lateBy()).format(HHMM) : "On time";
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only crs, filterCrs and numRows are read. The access token that the real OpenLDBWS
            // requires in the SOAP header is never checked here, and the real service rejects a
            // request without a valid one. The filterType, timeOffset and timeWindow parameters,
            // which the real service honours, are also ignored.
            String crs = field(request, "crs");
            boolean known = crs != null && STATIONS.containsKey(crs);
            String reply = known ? board(crs, field(request, "filterCrs"), field(request, "numRows")) : fault(crs);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(known ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static String field(String request, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">\\s*([^<\\s]+)\\s*<").matcher(request);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    static String fault(String crs) {
        return envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown CRS code: "
                + escape(String.valueOf(crs)) + "</faultstring></soap:Fault>");
    }

    /** The departures from crs within the next two hours and up to five minutes back, calling at filterCrs later when given. */
    static String board(String crs, String filterCrs, String numRows) {
        ZonedDateTime generatedAt = ZonedDateTime.now(LONDON);
        LocalDateTime now = generatedAt.toLocalDateTime();
        List<Object[]> departures = new ArrayList<>();
        for (Route route : TIMETABLE) {
            for (int stop = 0; stop < route.size() - 1; stop++) {
                List<Object> later = Arrays.asList(route.stops).subList(2 * stop + 2, route.stops.length);
                // filterCrs always keeps services that call at it later, as the real service's
                // filterType "to" does. A "from" filter, which in the real service keeps services
                // that called there before, is not supported.
                if (!route.crs(stop).equals(crs) || (filterCrs != null && !later.contains(filterCrs))) {
                    continue;
                }
                for (LocalDate day = now.toLocalDate().minusDays(1); !day.isAfter(now.toLocalDate()); day = day.plusDays(1)) {
                    for (int start = route.first(), number = 0; start <= route.last(); start += route.interval(), number++) {
                        Run run = new Run(route, day.atStartOfDay().plusMinutes(start), number);
                        LocalDateTime departure = run.at(stop);
                        // The window is always from five minutes back to two hours ahead. The real
                        // service sets it from timeOffset and timeWindow.
                        if (!departure.isBefore(now.minusMinutes(5)) && !departure.isAfter(now.plusHours(2))) {
                            departures.add(new Object[] {run, stop});
                        }
                    }
                }
            }
        }
        departures.sort(Comparator.comparing(departure -> ((Run) departure[0]).at((Integer) departure[1])));
        int rows = numRows == null ? 10 : Integer.parseInt(numRows);

        StringBuilder reply = new StringBuilder("<GetDepBoardWithDetailsResponse xmlns=\"http://thalesgroup.com/RTTI/2021-11-01/ldb/\">"
                + "<GetStationBoardResult xmlns:lt=\"http://thalesgroup.com/RTTI/2012-01-13/ldb/types\" xmlns:lt4=\"http://thalesgroup.com/RTTI/2015-11-27/ldb/types\""
                + " xmlns:lt5=\"http://thalesgroup.com/RTTI/2016-02-16/ldb/types\" xmlns:lt8=\"http://thalesgroup.com/RTTI/2021-11-01/ldb/types\">");
        reply.append("<lt4:generatedAt>").append(generatedAt.toOffsetDateTime()).append("</lt4:generatedAt>");
        reply.append("<lt4:locationName>").append(escape(STATIONS.get(crs))).append("</lt4:locationName><lt4:crs>").append(crs).append("</lt4:crs>");
        if (MESSAGES.containsKey(crs)) {
            reply.append("<lt4:nrccMessages>");
            MESSAGES.get(crs).forEach(message -> reply.append("<lt:message>").append(escape(message)).append("</lt:message>"));
            reply.append("</lt4:nrccMessages>");
        }
        for (String type : List.of("train", "bus", "ferry")) {
            List<Object[]> services = departures.stream().limit(rows)
                    .filter(departure -> ((Run) departure[0]).route().type().equals(type)).toList();
            if (services.isEmpty()) {
                continue;
            }
            reply.append("<lt8:").append(type).append("Services>");
            services.forEach(departure -> service(reply, (Run) departure[0], (Integer) departure[1]));
            reply.append("</lt8:").append(type).append("Services>");
        }
        return envelope(reply.append("</GetStationBoardResult></GetDepBoardWithDetailsResponse>").toString());
    }

    static void service(StringBuilder reply, Run run, int stop) {
        Route route = run.route();
        String last = route.crs(route.size() - 1);
        reply.append("<lt8:service><lt4:std>").append(run.at(stop).format(HHMM)).append("</lt4:std><lt4:etd>").append(run.expected(stop)).append("</lt4:etd>");
        if (!route.type().equals("ferry")) {
            String platform = route.type().equals("bus") ? "BUS" : String.valueOf(1 + (TIMETABLE.indexOf(route) + stop) % 12);
            reply.append("<lt4:platform>").append(platform).append("</lt4:platform>");
        }
        reply.append("<lt4:serviceType>").append(route.type()).append("</lt4:serviceType>");
        if (run.cancelled()) {
            reply.append("<lt4:cancelReason>").append(CANCEL_REASONS.get(run.seed() % CANCEL_REASONS.size())).append("</lt4:cancelReason>");
        } else if (run.delayed() || run.lateBy() > 0) {
            reply.append("<lt4:delayReason>").append(DELAY_REASONS.get(run.seed() % DELAY_REASONS.size())).append("</lt4:delayReason>");
        }
        reply.append("<lt5:origin><lt4:location><lt4:locationName>").append(escape(STATIONS.get(route.crs(0))))
                .append("</lt4:locationName><lt4:crs>").append(route.crs(0)).append("</lt4:crs></lt4:location></lt5:origin>");
        reply.append("<lt5:destination><lt4:location><lt4:locationName>").append(escape(STATIONS.get(last)))
                .append("</lt4:locationName><lt4:crs>").append(last).append("</lt4:crs>");
        if (route.via() != null) {
            reply.append("<lt4:via>").append(route.via()).append("</lt4:via>");
        }
        reply.append("</lt4:location></lt5:destination><lt8:subsequentCallingPoints><lt8:callingPointList>");
        for (int next = stop + 1; next < route.size(); next++) {
            reply.append("<lt8:callingPoint><lt8:locationName>").append(escape(STATIONS.get(route.crs(next)))).append("</lt8:locationName><lt8:crs>")
                    .append(route.crs(next)).append("</lt8:crs><lt8:st>").append(run.at(next).format(HHMM)).append("</lt8:st><lt8:et>")
                    .append(run.expected(next)).append("</lt8:et></lt8:callingPoint>");
        }
        reply.append("</lt8:callingPointList></lt8:subsequentCallingPoints></lt8:service>");
    }
}
