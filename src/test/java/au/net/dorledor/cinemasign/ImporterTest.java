/*
 * Checks each programme importer against data that never leaves the machine. BLOAD fixed-width
 * text is parsed into grouped programmes and then overridden. The same file is fetched over a
 * local HTTP server and over a one-connection FTP responder, and both must give identical JSON. A
 * JSON showtimes feed is filtered by region, cancelled sessions and overrides, and a calendar
 * provider is run through stored settings. The `server` field holds the last server `serve`
 * created and `tearDown` stops only that one, so each test calls `serve` at most once.
 */
package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImporterTest {
    /**
     * Formats now plus 86,400,000 ms (24 hours) as MM/dd/yy in the US locale, so the BLOAD fixture
     * is always dated the day after the run rather than on a fixed day.
     */
    static final String TOMORROW = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
    HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges. The null check
        // covers tests that never called `serve`.
        if (server != null) server.stop(0);
    }

    /**
     * Builds one fixed-width record. The date fills columns 0–7 and six blanks fill 8–13. The time
     * fills 14–17, then a space, then "105" in 19–21 and fourteen blanks to column 35. The
     * classification is padded to 4 at 36–39 and the title starts at column 40. For example, "M"
     * becomes "M   ", so a title always begins at the same column whatever the rating's length.
     */
    static String bloadLine(String date, String time, String classification, String title) {
        return String.format(Locale.US, "%-8s%-6s%-4s %-3s%-14s%-4s%s", date, "", time, "105", "", classification, title);
    }

    /**
     * Three valid records and one short line. The test expects the two titles differing only in
     * case to merge into one programme, the third record to form a second one, and "too short" to
     * count as a miss.
     */
    static final String BLOAD = bloadLine(TOMORROW, "1930", "M", "Paper Moons") + "\r\n"
            + bloadLine(TOMORROW, "2115", "M", "PAPER MOONS") + "\r\n"
            + bloadLine(TOMORROW, "1800", "PG", "Winter Orchard") + "\r\n"
            + "too short\r\n";

    // Serves one body at one path on 127.0.0.1 and returns the base URL.
    String serve(String path, String contentType, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the default
        // queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sending the exact byte length (UTF-8, not character count) lets the client read a
            // fixed-length body instead of a chunked one.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
        server.start();
        // Reads the port back from the bound address, since the one requested was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void bloadParsedIntoProgrammesThenOverriddenByBuildOverriddenSchedule() throws Exception {
        // Expects 2 programmes, 3 accepted records (hits) and 1 rejected line (miss) from the
        // fixture.
        CounterMap parsed = ScheduleFeeds.parseBload(BLOAD, false);
        assertEquals(2, parsed.entries.size());
        assertEquals(3, parsed.hitCount);
        assertEquals(1, parsed.missCount);
        JSONArray films = new JSONArray();
        // Rebuilds schedule films from the parsed programmes. The assertions below take the first
        // entry as Paper Moons, so they rely on `entries` iterating in file order.
        for (Object value : parsed.entries.values()) {
            BloadProgramme programme = (BloadProgramme) value;
            films.put(ScheduleFeeds.createScheduleFilm(programme.id, programme.title)
                    .put("classification", programme.classification).put("sessionlist", programme.sessions));
        }
        // The override is keyed by the id `createScheduleFilm` produced, so it must be read back
        // rather than written by hand.
        String moonsId = films.getJSONObject(0).getString("id");
        String overrides = new JSONObject().put(moonsId, new JSONObject().put("title", "Paper Moons (Open Caption)")
                .put("manualWeight", 3)).toString();
        // The overridden title replaces `title` while `source_title` keeps the parsed one. Both
        // 19:30 and 21:15 stay in the merged programme's session list, with 1930 rendered as
        // T19:30:00.
        JSONArray result = new JSONArray(ScheduleFeeds.buildOverriddenSchedule("BLOAD.TXT", films, overrides, false));
        JSONObject moons = result.getJSONObject(0);
        assertEquals("Paper Moons (Open Caption)", moons.getString("title"));
        assertEquals("Paper Moons", moons.getString("source_title"));
        assertEquals(3, moons.getInt("manualWeight"));
        assertEquals(2, moons.getJSONArray("sessionlist").length());
        assertTrue(moons.getJSONArray("sessionlist").getString(0).endsWith("T19:30:00"));
        assertEquals("Winter Orchard", result.getJSONObject(1).getString("title"));
    }

    @Test
    public void bloadOverHttpAndFtpGiveTheSameProgrammeAndEmptyFilesFail() throws Exception {
        AppSettings settings = TestSupport.isolate();
        settings.putPrefString("DataSource", "BLOAD.TXT");
        // `BloadUrl` holds the full file URL: the base from `serve` plus the path it serves.
        settings.putPrefString("BloadUrl", serve("/BLOAD.TXT", "text/plain", BLOAD) + "/BLOAD.TXT");
        JSONArray overHttp = new JSONArray(TicketingProviderAdapters.importProgramme(settings));
        assertEquals(2, overHttp.length());
        assertEquals("BLOAD.TXT", overHttp.getJSONObject(0).getString("source"));

        // Loopback control socket on a free port with a backlog of 1, enough for the single
        // importer connection.
        try (ServerSocket control = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The responder runs on its own thread because `importProgramme` blocks the test
            // thread while it talks to it.
            Thread ftp = new Thread(() -> answerFtp(control, BLOAD));
            ftp.start();
            settings.putPrefString("BloadTransport", "FTP");
            settings.putPrefString("BloadFtpHost", "127.0.0.1");
            settings.putPrefInt("BloadFtpPort", control.getLocalPort());
            JSONArray overFtp = new JSONArray(TicketingProviderAdapters.importProgramme(settings));
            // Waits at most 5 s for the responder to finish after the import returns, so a stuck
            // responder cannot hang the test.
            ftp.join(5000);
            // Comparing the serialized arrays requires the FTP path to yield the same films, ids,
            // sessions and source as the HTTP path.
            assertEquals(overHttp.toString(), overFtp.toString());
        }

        try {
            // A blank line plus a record with month 13 leaves no usable session, which must raise
            // the error rather than return an empty map.
            ScheduleFeeds.parseBload("\r\n" + bloadLine("13/45/26", "1930", "M", "Bad date") + "\r\n", false);
            fail("A file without usable records must fail");
        } catch (IllegalStateException expected) {
            assertEquals("The file contains no recognizable BLOAD session records.", expected.getMessage());
        }
    }

    // A one-file FTP server: anonymous login, binary type, passive mode, one RETR.
    static void answerFtp(ServerSocket control, String file) {
        // Opens the passive data listener before reading commands so its port is known when PASV
        // is answered. Try-with-resources closes both sockets on every exit.
        try (Socket client = control.accept(); ServerSocket passive = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // ISO-8859-1 maps each byte to one character, so commands and file bytes pass through
            // unchanged.
            BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream output = client.getOutputStream();
            // The 220 greeting must come first, since an FTP client waits for it before sending
            // USER.
            output.write("220 ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // The loop ends when the client closes the connection (readLine returns null) or sends
            // any command not handled below, such as QUIT.
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                String reply;
                // Replies are matched by command prefix. PASV announces the data port as two
                // bytes: port 50000 gives 50000/256 = 195 and 50000%256 = 80, i.e.
                // "(127,0,0,1,195,80)".
                if (line.startsWith("USER")) reply = "331 password please";
                else if (line.startsWith("PASS")) reply = "230 logged in";
                else if (line.startsWith("TYPE")) reply = "200 binary";
                else if (line.startsWith("PASV")) reply = "227 Entering Passive Mode (127,0,0,1," + passive.getLocalPort() / 256 + "," + passive.getLocalPort() % 256 + ")";
                else if (line.startsWith("RETR")) {
                    // 150 goes out before accepting the data connection. Closing the data socket
                    // marks the end of the file, and only then is 226 sent.
                    output.write("150 sending\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    try (Socket data = passive.accept()) {
                        data.getOutputStream().write(file.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    reply = "226 done";
                } else return;
                output.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception ignored) {
        }
    }

    @Test
    public void cinemaShowtimesFeedPicksTheRegionsRatingAndKeepsOverrides() throws Exception {
        // Two films. f1 has an AU rating PG, an NZ rating G and a trailer media entry; f2 has no
        // sessions. f1 has two sessions, the second marked cancelled.
        String feed = new JSONObject().put("spec", "cinemashowtimes-json/1.0")
                .put("films", new JSONArray().put(new JSONObject().put("film_id", "f1").put("title", "Paper Moons")
                        .put("classifications", new JSONArray().put(new JSONObject().put("territory", "AU").put("code", "PG"))
                                .put(new JSONObject().put("territory", "NZ").put("code", "G")))
                        .put("media", new JSONArray().put(new JSONObject().put("kind", "video").put("role", "trailer").put("url", "https://media.example/t.mov"))))
                        .put(new JSONObject().put("film_id", "f2").put("title", "No Sessions")))
                .put("sessions", new JSONArray().put(new JSONObject().put("film_id", "f1").put("start_time", "2026-12-20T19:30:00"))
                        .put(new JSONObject().put("film_id", "f1").put("start_time", "2026-12-20T21:30:00").put("status", "cancelled")))
                .toString();
        String url = serve("/feed", "application/json", feed) + "/feed";
        String overrides = new JSONObject().put("f1", new JSONObject().put("enabled", false)).toString();
        // With region "New Zealand" the NZ code G is chosen, and the cancelled session is dropped,
        // leaving 1. f2 is left out for having no sessions. `trailer_url` is expected empty
        // despite the media entry. The `enabled: false` override is carried onto the film without
        // removing it from the list.
        JSONArray films = new JSONArray(ScheduleFeeds.buildCinemaShowtimesSchedule(url, overrides, "New Zealand"));
        assertEquals(1, films.length());
        JSONObject film = films.getJSONObject(0);
        assertEquals("G", film.getString("classification"));
        assertEquals(1, film.getJSONArray("sessionlist").length());
        assertEquals("", film.getString("trailer_url"));
        assertEquals(false, film.getBoolean("enabled"));
        // An override naming f2 with `showComingSoonBanner` makes the session-less film appear as
        // the second entry.
        overrides = new JSONObject().put("f2", new JSONObject().put("showComingSoonBanner", true)).toString();
        films = new JSONArray(ScheduleFeeds.buildCinemaShowtimesSchedule(url, overrides, "New Zealand"));
        assertEquals(2, films.length());
        assertTrue(films.getJSONObject(1).getBoolean("showComingSoonBanner"));
        try {
            // A non-HTTP scheme is rejected with the URL message before any fetch.
            ScheduleFeeds.buildCinemaShowtimesSchedule("ftp://127.0.0.1/feed", "{}", "Australia");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Enter a valid CinemaShowtimes feed URL.", expected.getMessage());
        }
    }

    @Test
    public void mergedVariantsKeepTheirOwnSessionsAndAnOverrideWithoutAListGivesNone() throws Exception {
        // a and b list each other in `cinemaChainData`; c stands alone.
        JSONArray films = new JSONArray()
                .put(new JSONObject().put("id", "a").put("title", "Paper Moons").put("cinemaChainData", new JSONArray().put(new JSONObject().put("id", "b"))))
                .put(new JSONObject().put("id", "b").put("title", "Paper Moons 3D").put("cinemaChainData", new JSONArray().put(new JSONObject().put("id", "a"))))
                .put(new JSONObject().put("id", "c").put("title", "Harbour"));
        JSONArray showtimes = new JSONArray().put(new JSONObject().put("filmId", "a").put("startTime", "2026-12-20T19:30:00"))
                .put(new JSONObject().put("filmId", "b").put("startTime", "2026-12-20T21:00:00"))
                .put(new JSONObject().put("filmId", "c").put("startTime", "2026-12-20T18:00:00"));
        // c is marked `sessionlistOverridden` but carries no `sessionlist`, so its showtime must
        // not be used.
        String overrides = new JSONObject().put("c", new JSONObject().put("sessionlistOverridden", true)).toString();
        JSONArray merged = new JSONArray(ScheduleFeeds.mergeFilmSchedule("Vista", films, showtimes, overrides));
        // The linked variants a and b each end with 2 sessions, 19:30 and 21:00, pooled across the
        // pair. c ends with none.
        assertEquals(2, merged.getJSONObject(0).getJSONArray("sessionlist").length());
        assertEquals(2, merged.getJSONObject(1).getJSONArray("sessionlist").length());
        assertEquals(0, merged.getJSONObject(2).getJSONArray("sessionlist").length());
        // A blank code string yields an empty collection rather than an error.
        assertEquals(0, ScheduleFeeds.parseSiriusMessageCodes(" ", true).size());
    }

    @Test
    public void stagerCalendarProviderRunsThroughTheChosenDataSource() throws Exception {
        // Tomorrow as yyyyMMdd, joined below with T193000 and T210000 to form iCalendar DTSTART
        // values.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        // Two events. The second is CLASS:PRIVATE and is expected to be left out. The LOCATION
        // parameter is a quoted value containing a semicolon and a colon, so the parser must
        // honour quotes when splitting.
        String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:one\r\nDTSTART:" + day + "T193000\r\n"
                + "SUMMARY:Paper Moons\r\nLOCATION;ALTREP=\"cid:hall;one\":Cinema 1\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:two\r\nDTSTART:" + day + "T210000\r\n"
                + "SUMMARY:Private hire\r\nCLASS:PRIVATE\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        AppSettings settings = TestSupport.isolate();
        settings.putPrefString("DataSource", "Stager (Calendar)");
        // Defaults for this provider are an empty url and an empty timezone, in that key order.
        JSONObject connection = TicketingProviderAdapters.defaultProviderSettings("Stager (Calendar)");
        assertEquals("{\"url\":\"\",\"timezone\":\"\"}", connection.toString());
        settings.putPrefString("ProviderConnection", connection.put("url", serve("/calendar.ics", "text/calendar", calendar) + "/calendar.ics")
                .put("timezone", "Australia/Melbourne").toString());
        JSONArray films = new JSONArray(TicketingProviderAdapters.importProgramme(settings));
        assertEquals(1, films.length());
        assertEquals("Paper Moons", films.getJSONObject(0).getString("title"));
        assertEquals("Stager (Calendar)", films.getJSONObject(0).getString("source"));
        assertTrue(TicketingProviderAdapters.isSupportedProvider("Stager (Calendar)"));
        // The data source name contains é, so the lookup must match non-ASCII text exactly.
        assertTrue(AppSettings.isKnownDataSource("Cin\u00e9 Office (Public Programme)"));

        // With "Manual" the importer returns null instead of a programme.
        settings.putPrefString("DataSource", "Manual");
        assertEquals(null, TicketingProviderAdapters.importProgramme(settings));
    }
}
