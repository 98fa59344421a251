/*
 * Runs HomeActivity under Robolectric against a local ClinicPortal HTTP server, which each test
 * starts on a fresh port and names in the system property clinic.portal.service before any
 * activity is built. A test opens the screen, waits until its progress dialog closes, and then
 * drives the search box, the toolbar buttons and the message dialog. It checks three things: the
 * rows on screen, the request lines the portal logged, and the reports the portal saved. The
 * helpers share the portal field, and await() is the one way each step waits for the network.
 */
package com.example.developer.smsmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import clinicportal.ClinicPortal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The rows the full list is expected to show, in order. The last record's phone text comes out
     * blank, so the send tests expect only the first three phones to be texted and reported.
     */
    static final List<String> ALL = Arrays.asList(
            "Alice Mwangi, Female, Moi Avenue, 0711000001",
            "Brian Otieno, Male, Kenyatta Road, 0722000002",
            "Carol Alinda, Female, Ngong Road, 0733000003",
            "David Kamau, Male, Tom Mboya Street,  ");
    /**
     * Used both to grant SEND_SMS up front and as the permissions array for the faked permission
     * results.
     */
    static final String[] SMS = {Manifest.permission.SEND_SMS};
    ClinicPortal portal;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the OS pick a free port, so runs never clash on a fixed one.
        portal = new ClinicPortal(0);
        // Must be set before open() builds the activity, so that its requests reach this test's
        // server and not a previous one.
        System.setProperty("clinic.portal.service", portal.url());
    }

    @After
    public void stopPortal() {
        // Runs after every test, including the one that stops the server early to make it
        // unreachable.
        portal.stop();
    }

    /** Idles the main looper, where each AsyncTask ends, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 rounds of 10 ms, about ten seconds. The sleep gives the worker thread
        // time for its HTTP round trip, and idle() then runs whatever it posted back to the main
        // thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Turns a timeout into a failure here, instead of letting the caller assert on a
        // half-loaded screen.
        assertTrue(done.getAsBoolean());
    }

    /** What each row of the screen's list shows: name, gender, street and phone. */
    static List<String> rows(Activity activity) {
        LinearLayout list = activity.findViewById(R.id.linearLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the four cells the same way the ALL entries are written, e.g. "Alice Mwangi,
            // Female, Moi Avenue, 0711000001".
            rows.add(text(row, R.id.txtname) + ", " + text(row, R.id.txtGender) + ", "
                    + text(row, R.id.txtaddress) + ", " + text(row, R.id.txtphone));
        }
        return rows;
    }

    static String text(View row, int id) {
        // Every id passed in must name a TextView in the row layout, or the cast throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    HomeActivity open() throws InterruptedException {
        // setup() runs the create, start and resume steps, so the first load is under way before
        // the wait starts. progressDialog must already be set at that point.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> !home.progressDialog.isShowing());
        return home;
    }

    /**
     * Sets the text before clicking, then waits for the load that the click starts.
     */
    void search(HomeActivity home, String text) throws InterruptedException {
        home.txtsearching.setText(text);
        home.btnSearch.performClick();
        await(() -> !home.progressDialog.isShowing());
    }

    /** Opens the message dialog from the toolbar and types the message. */
    Dialog messageDialog(HomeActivity home, String message) {
        home.findViewById(R.id.btnMessage).performClick();
        // Takes the dialog that the toolbar click just showed; the caller's button clicks act on
        // this instance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtMessage)).setText(message);
        return dialog;
    }

    void grantSms() {
        // Grants the permission on the shadow application, so permission checks pass. Tests that
        // skip this exercise the request-and-result path instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SMS);
    }

    /** The phones of the saved reports, once count of them have come in. */
    List<String> reportedPhones(int count, String message) throws Exception {
        // Reports are saved by asynchronous posts, so this waits until at least count have arrived
        // before reading them in arrival order.
        await(() -> portal.reports.size() >= count);
        List<String> phones = new ArrayList<>();
        for (JSONObject report : portal.reports) {
            // Every report sent from the home screen is expected to carry the name "no name".
            assertEquals("no name", report.getString("name"));
            assertEquals(message, report.getString("message"));
            phones.add(report.getString("phone"));
        }
        return phones;
    }

    long requests(String path) {
        // Request lines are "path body", so the trailing space matches the whole path and never a
        // longer one that merely starts with it.
        return portal.requests.stream().filter(r -> r.startsWith(path + " ")).count();
    }

    @Test
    public void homeListShowsARowPerRecord() throws Exception {
        HomeActivity home = open();
        assertEquals(ALL, rows(home));
        // Opening the screen posts exactly one search, with an empty data field, and that empty
        // text matches every record.
        assertEquals(Arrays.asList("getParent.php studentid=&data="), portal.requests);
    }

    @Test
    public void unreachableServiceShowsNetworkProblems() throws Exception {
        // With the server stopped before the activity is built, the first load fails, and both the
        // load and the send are expected to report a network problem.
        portal.stop();
        HomeActivity home = open();
        assertEquals("network problem", ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.linearLayout.getChildCount());

        grantSms();
        messageDialog(home, "hello").findViewById(R.id.btnSave).performClick();
        await(() -> !home.progressDialog.isShowing());
        // The send failure is expected to show "network problems", a different text from the load
        // failure's "network problem".
        assertEquals("network problems", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPostsTheTextAndReplacesTheList() throws Exception {
        HomeActivity home = open();
        // A blank search is clicked without waiting. The request list below shows it posts
        // nothing, which leaves only the initial load and "ali".
        home.txtsearching.setText("  ");
        home.btnSearch.performClick();
        search(home, "ali");
        // The portal matches lower-cased text inside first name, last name or phone. So "ali" hits
        // Alice by first name and Carol Alinda by last name, and misses Brian and David.
        assertEquals(Arrays.asList(ALL.get(0), ALL.get(2)), rows(home));
        assertEquals(Arrays.asList("getParent.php studentid=&data=", "getParent.php studentid=&data=ali"),
                portal.requests);
    }

    @Test
    public void refreshReloadsTheFullList() throws Exception {
        HomeActivity home = open();
        search(home, "brian");
        // "brian" narrows the list to the single matching row, so the refresh below has something
        // to undo.
        assertEquals(1, home.linearLayout.getChildCount());
        home.findViewById(R.id.btnRefresh).performClick();
        await(() -> !home.progressDialog.isShowing());
        assertEquals(ALL, rows(home));
    }

    @Test
    public void sendToAllNeedsAMessage() throws Exception {
        HomeActivity home = open();
        // A message of one space counts as empty.
        Dialog dialog = messageDialog(home, " ");
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("message required", home.txtMessage.getError());
        // The message is checked before any permission request is made.
        assertNull(shadowOf(home).getLastRequestedPermission());

        grantSms();
        // Clearing the error proves the second click sets it again, now with the permission
        // already granted.
        home.txtMessage.setError(null);
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("message required", home.txtMessage.getError());
        assertTrue(dialog.isShowing());
        // Runs any posted work, then confirms that no send-to-all request went out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests("getParent2.php"));
    }

    @Test
    public void sendToAllTextsEveryRecordWithAPhone() throws Exception {
        grantSms();
        HomeActivity home = open();
        Dialog dialog = messageDialog(home, "Clinic opens at 9");
        dialog.findViewById(R.id.btnSave).performClick();
        // A valid message closes the dialog at once, before the network work finishes.
        assertFalse(dialog.isShowing());
        await(() -> !home.progressDialog.isShowing());
        // Three toasts are expected, the same count as the records with a phone.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("message sent", ShadowToast.getTextOfLatestToast());
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last text goes to Carol, the last record with a phone, and no service-centre address
        // is given.
        assertEquals("0733000003", sent.getDestinationAddress());
        assertNull(sent.getScAddress());
        assertEquals(Arrays.asList("0711000001", "0722000002", "0733000003"), reportedPhones(3, "Clinic opens at 9"));
    }

    @Test
    public void sendToAllAsksForSmsPermissionFirst() throws Exception {
        HomeActivity home = open();
        messageDialog(home, "hello").findViewById(R.id.btnSave).performClick();
        // Send-to-all asks with request code 20. A denied result is then followed by a granted
        // one.
        assertEquals(20, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(20, SMS, new int[] {PackageManager.PERMISSION_DENIED});
        home.onRequestPermissionsResult(20, SMS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, reportedPhones(3, "hello").size());
        // Only the granted result starts a send, so there is a single getParent2.php request and
        // three reports.
        assertEquals(1, requests("getParent2.php"));
    }

    @Test
    public void tappedRowsAreGreyedAndSentTo() throws Exception {
        grantSms();
        HomeActivity home = open();
        for (int i = 0; i < 2; i++) {
            View row = home.linearLayout.getChildAt(i);
            row.performClick();
            // A tapped row turns light grey, which marks it as selected.
            assertEquals(Color.LTGRAY, ((ColorDrawable) row.getBackground()).getColor());
        }
        messageDialog(home, "hi").findViewById(R.id.btnSendInd).performClick();
        // Only the two tapped rows are texted, in row order.
        assertEquals(Arrays.asList("0711000001", "0722000002"), reportedPhones(2, "hi"));
    }

    @Test
    public void sendToSelectedAsksForSmsPermissionFirst() throws Exception {
        HomeActivity home = open();
        home.linearLayout.getChildAt(2).performClick();
        messageDialog(home, "hi").findViewById(R.id.btnSendInd).performClick();
        // Send-to-selected asks with request code 30.
        assertEquals(30, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(30, SMS, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        home.onRequestPermissionsResult(30, SMS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("0733000003"), reportedPhones(1, "hi"));
    }

    @Test
    public void historyShowsEachSavedReport() throws Exception {
        HomeActivity home = open();
        // sendMessage is called directly, skipping the dialog, to seed two reports.
        home.sendMessage("0711000001", "first");
        home.sendMessage("0722000002", "second");
        await(() -> portal.reports.size() == 2);
        home.findViewById(R.id.btnHistory).performClick();
        // The history button starts MessageSetter. Its intent is then built by hand, because
        // Robolectric only records started activities.
        Intent intent = shadowOf(home).getNextStartedActivity();
        MessageSetter history = Robolectric.buildActivity(MessageSetter.class, intent).setup().get();
        await(() -> !history.progressDialog.isShowing());
        LinearLayout list = history.findViewById(R.id.linearLayout);
        assertEquals(2, list.getChildCount());
        // The portal returns reports in the order saved, so the second row holds the "second"
        // message.
        assertEquals("no name", text(list.getChildAt(1), R.id.txtName));
        assertEquals("second", text(list.getChildAt(1), R.id.txtmessage));
    }
}
