/*
 * Exercises the trouble-code screen against the adapter set up by the host test. Reading lists
 * pending, stored and permanent codes for each ECU, with names taken from the codes table. Each
 * failure on the way becomes its own row: an empty or refused answer, the ignition off, a failed
 * write, a busy service and no service. Sharing either writes an HTML report to external storage
 * or says it could not, and the mail option attaches that file. Erasing needs the full version and
 * only opens the store page.
 */
package com.ralrovan.obdlogiclite.errors;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.connection.ConnectionService;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ErrorsTest extends HostTest {
    /**
     * Every code row repeats this ECU description and a blank line, so the expected texts are
     * built from it.
     */
    private static final String ECU = "Engine control module\nAddress $7E8\n\n";

    @Test
    public void readShowsPendingStoredAndPermanentCodesWithTheirNames() throws Exception {
        SQLiteDatabase db = new DBHelper(host.app).getWritableDatabase();
        // Only P0133 has a name here, so only its row carries one. Its description is shown after
        // Possible causes starting in lower case.
        db.execSQL("insert into codes (code, name, description) values ('P0133', 'O2 sensor circuit slow response', 'Faulty oxygen sensor')");
        db.close();
        adapter();
        openConnected();
        assertEquals("Pending P0300 | " + ECU + "\n"
                + "Stored P0133 | " + ECU + "O2 sensor circuit slow response Possible causes: faulty oxygen sensor\n"
                + "Stored C0123 | " + ECU + "\n"
                + "Permanent P0420 | " + ECU + "\n", read(R.id.llErrors));
    }

    @Test
    public void readShowsItsMessages() throws Exception {
        // Empties the pending answer and makes the 0A request be refused with 11. These come back
        // as No codes found for pending and Not supported by the vehicle for permanent.
        adapter("pending=", "refuse.0a=11");
        Main main = openConnected();
        assertEquals("Pending codes | " + ECU + "No codes found\n"
                + "Stored P0133 | " + ECU + "\n"
                + "Stored C0123 | " + ECU + "\n"
                + "Permanent codes | " + ECU + "Not supported by the vehicle\n", read(R.id.llErrors));

        // With the ignition off no request is answered, so all three rows give the same message.
        vehicle.setProperty("ignition", "off");
        String off = "No answer from the vehicle: is the ignition on?\n";
        assertEquals("Pending codes | " + off + "Stored codes | " + off + "Permanent codes | " + off, read(R.id.llErrors));

        // The 07 request still goes out and meets the ignition off. The requests after it fail,
        // which reads as a wrong answer from the adapter.
        failWritesAfter("07");
        String wrong = "Wrong answer from the adapter\n";
        assertEquals("Pending codes | " + off + "Stored codes | " + wrong + "Permanent codes | " + wrong, read(R.id.llErrors));

        // isBusy is private, so reflection sets it to make the service look in use. The read then
        // gives one error row in place of three.
        Field busy = ConnectionService.class.getDeclaredField("isBusy");
        busy.setAccessible(true);
        busy.setBoolean(main.service, true);
        assertEquals("Error | The adapter is busy, try again\n", read(R.id.llErrors));

        // With no service at all, the read ends at once with Not connected.
        main.service = null;
        assertEquals("Error | Not connected\n", read(R.id.llErrors));
    }

    private File report() {
        // Reports go to a RalroVan folder on external storage. The first file found is taken, and
        // null means none was written.
        File[] files = new File(Environment.getExternalStorageDirectory(), "RalroVan").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void shareSavesTheReportOrSaysItCouldNot() throws Exception {
        adapter();
        openConnected();
        read(R.id.llErrors);
        // With storage unmounted, saving must fail and leave no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.tap("ivShare");
        host.tap("Save to the phone");
        assertEquals(host.app.getString(R.string.messageErrorSavingFile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(report());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // OK closes the failure dialog before the share menu is opened again.
        host.tap("OK");
        host.tap("ivShare");
        host.tap("Save to the phone");
        assertEquals(host.app.getString(R.string.messageFileSaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        File file = report();
        // The name is trouble_codes_ followed by five two-digit time fields and .html.
        assertTrue(file.getName().matches("trouble_codes_\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.html"));
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.startsWith("<!DOCTYPE html><html><head>"));
        assertTrue(html, html.contains("<th>Possible causes</th></tr><tr><td>Pending P0300<br><small>Engine control module"));
        assertTrue(html, html.endsWith("</td></tr></table></html>"));
    }

    @Test
    public void shareMailWritesTheFileAndAttachesIt() throws Exception {
        adapter();
        openConnected();
        read(R.id.llErrors);
        host.tap("ivShare");
        host.tap("Send by mail");
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(report()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eraseAsksForTheFullVersionAndOpensItsStorePage() throws Exception {
        adapter();
        openConnected();
        host.tap("ivDelete");
        assertEquals(host.app.getString(R.string.messageFullRequired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        host.tap("OK");
        assertEquals(Uri.parse("market://details?id=com.ralrovan"), shadowOf(host.app).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.ralrovan");
        // With checkActivities on, starting an intent that nothing resolves fails, so the market
        // link fails. The web page, registered as resolvable here, is expected to open instead.
        shadowOf(host.app).checkActivities(true);
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new android.content.pm.ResolveInfo());
        host.tap("ivDelete");
        host.tap("OK");
        assertEquals(web, shadowOf(host.app).getNextStartedActivity().getData());
        // After running the clock, the erase request 04 must never have reached the adapter.
        host.run(300);
        assertFalse(adapter.received.contains("04"));
    }
}
