/*
 * Each test starts with an old code P9999 in the codes table and notes the log's length. This way
 * each test sees only its own requests and can tell whether the table was replaced. serve rewrites
 * the JSON the server answers with. Results are judged from the server log, the codes table and
 * the codesUpdated preference. The cases are a full download, the once-a-day and no-network
 * limits, a retry after an empty answer, rollback on a bad entry, and exception and answer reports
 * being posted.
 */
package com.ralrovan.obdlogiclite.internet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.host.Host;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Time;
import com.ralrovan.stubs.Servers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The codes download and the reports, against the servers stand-in running as its own process. */
public class ServersTest extends HostTest {
    /**
     * The file code downloads are answered from. It holds an empty list before the process starts,
     * and each test can rewrite it through serve.
     */
    private static final File CODES = new File("target/stubs/test-codes.json");
    /**
     * One request log for the whole class, so log() cuts it at logStart to keep only the current
     * test's part.
     */
    private static final File LOG = new File("target/stubs/servers-test.log");
    private static final String GET = "GET /api/codes.obd";
    private static Process servers;
    private int logStart;

    @BeforeClass
    public static void startServers() throws Exception {
        serve("[]");
        servers = Servers.start(CODES.getPath(), LOG);
    }

    @AfterClass
    public static void stopServers() {
        servers.destroy();
    }

    private static void serve(String codes) throws IOException {
        Files.write(CODES.toPath(), codes.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void keepOldCodes() throws IOException {
        logStart = LOG.exists() ? (int) LOG.length() : 0;
        SQLiteDatabase db = new DBHelper(host.app).getWritableDatabase();
        db.execSQL("insert into codes (code, name, description) values ('P9999', 'Old name', '')");
        db.close();
    }

    private String log() throws IOException {
        return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8).substring(logStart);
    }

    private String codes() {
        SQLiteDatabase db = new DBHelper(host.app).getReadableDatabase();
        Cursor c = db.rawQuery("select code from codes order by code", null);
        StringBuilder codes = new StringBuilder();
        while (c.moveToNext()) codes.append(c.getString(0)).append(' ');
        c.close();
        db.close();
        return codes.toString().trim();
    }

    private void start(long millis) {
        useWifi();
        openMain();
        host.run(millis);
    }

    @Test
    public void downloadReplacesTheCodesTableAndReadingShowsTheirNames() throws Exception {
        serve(new String(Files.readAllBytes(Paths.get("stubs/servers/codes.json")), StandardCharsets.UTF_8));
        adapter();
        start(0);
        // The wait ends once P9999 is gone, which shows the download replaced the table and did
        // not add to it.
        until(() -> !codes().equals("P9999"));
        assertEquals("C0123 P0133 P0171 P0300 P0420", codes());
        assertTrue(preferences().getInt("codesUpdated", 0) > 0);
        assertTrue(read(R.id.llErrors).contains("Stored P0133 | Engine control module\nAddress $7E8\n\nO2 Sensor Circuit "
                + "Slow Response (Bank 1, Sensor 1) Possible causes: faulty oxygen sensor, exhaust leak, wiring fault"));
    }

    @Test
    public void downloadsAtMostOnceADayAndNeverWithoutNetwork() throws Exception {
        serve("[{\"c\":\"P0001\",\"n\":\"Fuel Volume Regulator Control Circuit/Open\"}]");
        // An update one hour ago is within a day, so the log must stay empty.
        preferences().edit().putInt("codesUpdated", Time.now() - 3600).commit();
        start(800);
        host.close();
        assertEquals("", log());

        preferences().edit().putInt("codesUpdated", 0).commit();
        // A new host with no active network and codesUpdated at 0 must still fetch nothing and
        // keep P9999.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host = new Host();
        openMain();
        host.run(800);
        assertEquals("", log());
        assertEquals("P9999", codes());
    }

    @Test
    public void anEmptyAnswerChangesNothingAndIsTriedAgain() throws Exception {
        serve("");
        start(800);
        assertEquals("P9999", codes());
        serve("[{\"c\":\"P0001\",\"n\":\"Fuel Volume Regulator Control Circuit/Open\"}]");
        until(() -> codes().equals("P0001"));
        assertEquals("P0001", codes());
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of GET lines. There are two: one for the empty answer and one for the retry.
        assertEquals(2, log().split(GET, -1).length - 1);
    }

    @Test
    public void anEntryWithoutCodeOrNameRollsTheWholeImportBack() throws Exception {
        // The second entry has no n. The valid first entry is undone with it, and codesUpdated
        // stays 0.
        serve("[{\"c\":\"P0001\",\"n\":\"Fuel Volume Regulator Control Circuit/Open\"},{\"c\":\"P0002\"}]");
        start(800);
        assertTrue(log().contains(GET));
        assertEquals("P9999", codes());
        assertEquals(0, preferences().getInt("codesUpdated", 0));
    }

    @Test
    public void exceptionsAndReadAnswersReachTheReportsServer() throws Exception {
        adapter();
        openConnected();
        read(R.id.llErrors);
        // One exception goes through App.e and one escapes a thread. The log is expected to show
        // them with type 2 and type 1.
        App.e(new Exception("caught here"));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("not caught");
        });
        thread.start();
        thread.join();
        host.run(300);
        String log = log();
        // The read's exchange with the adapter, requests and answers together, is posted with the
        // response action.
        assertTrue(log, log.contains("POST /exceptions/ {action=response, app=lite, message=> 07\\n7E80447010300\\n\\n> 03"));
        assertTrue(log, log.matches("(?s).*action=exception, app=lite, device=Vendor: .*trace=java.lang.Exception: caught here.*type=2}.*"));
        assertTrue(log, log.matches("(?s).*trace=Thread\\[.*java.lang.IllegalStateException: not caught.*type=1}.*"));
    }
}
