package com.lannetro.rfconvertor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.rfconvertor.convertor.RfConverter;
import com.lannetro.rfconvertor.convertor.SdkHarness;
import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.rfconvertor.model.SignedData;
import com.lannetro.stubs.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each tag, history, backup, report and check-in job from RfConverter's public call to its listener
 * callback, against the backend stand-in, with the app's user logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    /**
     * Matches the server's type 1, "Monthly pass", which tagTypesAreTheServers lists.
     */
    static final RFCTagType MONTHLY = new RFCTagType(1, "Monthly pass");
    /**
     * Milliseconds that each await and the runUntil loop may wait.
     */
    static final long WAIT = 8000;

    private BackendServer backend;
    private SdkHarness harness;
    private RfConverter sdk;

    @Before
    public void setUp() throws Exception {
        backend = SdkHarness.startBackend();
        harness = new SdkHarness();
        sdk = loggedIn(harness);
    }

    @After
    public void tearDown() {
        // The backend is stopped before the SDK is released; restart() reassigns sdk, so this
        // releases the SDK started last.
        backend.stop();
        sdk.release(this);
    }

    /** A new SDK with the app's user logged in. */
    static RfConverter loggedIn(SdkHarness harness) throws Exception {
        RfConverter sdk = harness.start();
        // Login must succeed here, so a login failure shows up in setup and not as a later job
        // failing.
        assertEquals(RFCResult.SUCCESS, harness.login(sdk));
        return sdk;
    }

    /** Issues a tag of the type and gives the tag that onTagIssued brings. */
    static RFCTag issue(SdkHarness harness, RfConverter sdk, RFCTagType type, HashMap<String, String> meta) throws Exception {
        sdk.issueTag(type, meta);
        // Element 0 is the RFCResult and element 1 the issued tag, as the asserts below read them.
        Object[] issued = harness.await("onTagIssued", WAIT);
        assertEquals(RFCResult.SUCCESS, issued[0]);
        return (RFCTag) issued[1];
    }

    static File tagFile(RFCTag tag) {
        // Tag files are named by uid under filesDir/tags/, so tests can check that a file exists
        // or alter it.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "tags/" + tag.uid);
    }

    /** Runs the main looper one task at a time, so a test can act between two replies, until the condition holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops when the condition holds or WAIT ms pass, without failing itself; callers assert
        // afterwards.
        for (long end = System.currentTimeMillis() + WAIT; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // An idle looper gets a 2 ms sleep so that replies from other threads can post tasks,
            // instead of the loop spinning.
            if (looper.isIdle()) Thread.sleep(2);
            else looper.runOneTask();
        }
    }

    private RfConverter restart() throws Exception {
        sdk.release(this);
        // Runs pending tasks after the release and before the new SDK starts, so work from the old
        // instance does not leak into the new one.
        SdkHarness.idle(0);
        return sdk = harness.start();
    }

    @Test
    public void tagTypesAreTheServers() throws Exception {
        sdk.getTagTypes();
        Object[] types = harness.await("onTagTypes", WAIT);
        assertEquals(RFCResult.SUCCESS, types[0]);
        // Compares toString output, so both the order and the names of the server's types count.
        assertEquals("[id: 1, name: Monthly pass, id: 2, name: Stored value]", types[1].toString());
    }

    // GENERATE_TAG, then the automatic TAG_ACK whose reply opens to the tag; the tag and its file
    // are kept, and the next start finds the file unchanged and the chosen tag active again.
    @Test
    public void issuedTagIsStoredAndSurvivesARestart() throws Exception {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("seat", "12");
        RFCTag tag = issue(harness, sdk, MONTHLY, meta);
        assertEquals("Monthly pass", tag.type.name);
        assertEquals("12", tag.meta.get("seat"));
        assertEquals(RFCTag.Status.REGISTERED, tag.status);
        assertEquals(tag, sdk.getTag(tag.id));
        assertEquals(1, sdk.getTags().size());
        assertTrue(tagFile(tag).isFile());
        // Issuing does not make a tag active; only setActiveTag below does.
        assertNull(sdk.getActiveTag());
        sdk.setActiveTag(tag.id);
        assertEquals(tag.id, sdk.getActiveTag().id);

        restart();
        // No uncaught event means the stored file passed the start-up check unchanged.
        assertEquals(0, harness.count("onUncaughtEvent"));
        assertEquals(tag.toString(), sdk.getTag(tag.id).toString());
        assertEquals(tag.id, sdk.getActiveTag().id);
    }

    @Test
    public void tagFileChangedBehindTheSdkClearsTheTagsAtTheNextStart() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        File file = tagFile(tag);
        // Appending a byte and moving the modified time 5000 ms ahead makes the file differ from
        // what the SDK wrote.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(1);
        }
        file.setLastModified(file.lastModified() + 5000);

        restart();
        Object[] event = harness.await("onUncaughtEvent", WAIT);
        // The mismatch is reported through onUncaughtEvent, since no job call is waiting for it.
        assertEquals(RFCResult.TAG_DATA_VALIDATION_ERROR, event[0]);
        assertTrue(sdk.getTags().isEmpty());
    }

    @Test
    public void queryBringsTheServersTag() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        sdk.queryTag(tag.id);
        Object[] queried = harness.await("onTagQueried", WAIT);
        assertEquals(RFCResult.SUCCESS, queried[0]);
        assertEquals(tag, queried[1]);
    }

    // The local copy is PENDING while UPDATE_TAG and UPDATE_ACK run, then the server's tag replaces
    // it; no tag is active, which the reply's handling must allow.
    @Test
    public void updateStoresTheServersNewTag() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        HashMap<String, String> meta = new HashMap<>();
        meta.put("zone", "3");
        sdk.updateTag(tag.id, meta);
        // Checked before awaiting the reply, because updateTag marks the local copy PENDING
        // straight away.
        assertEquals(RFCTag.Status.PENDING, sdk.getTag(tag.id).status);

        Object[] updated = harness.await("onTagUpdate", WAIT);
        assertEquals(RFCResult.SUCCESS, updated[0]);
        assertEquals("3", ((RFCTag) updated[1]).meta.get("zone"));
        // Once the reply arrives, the server's tag replaces the PENDING copy, so the status is
        // REGISTERED and the new meta is there.
        assertEquals(RFCTag.Status.REGISTERED, sdk.getTag(tag.id).status);
        assertEquals("3", sdk.getTag(tag.id).meta.get("zone"));
    }

    @Test
    public void refundMarksTheTagRefunded() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        sdk.refundTag(tag.id);
        Object[] refunded = harness.await("onTagRefund", WAIT);
        assertEquals(RFCResult.SUCCESS, refunded[0]);
        assertEquals(RFCTag.Status.REFUNDED, ((RFCTag) refunded[1]).status);
        assertEquals(RFCTag.Status.REFUNDED, sdk.getTag(tag.id).status);
    }

    @Test
    public void removeDropsTheTagHereAndOnTheServer() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        sdk.removeTag(tag.id);
        Object[] removed = harness.await("onTagRemoved", WAIT);
        assertEquals(RFCResult.SUCCESS, removed[0]);
        assertEquals(tag.id, ((RFCTag) removed[1]).id);
        // The local copy is gone as soon as onTagRemoved arrives.
        assertNull(sdk.getTag(tag.id));
        // the server no longer holds a live tag of that type, so another can be issued
        assertNotNull(issue(harness, sdk, MONTHLY, null));
    }

    @Test
    public void deleteTagIsLocalOnly() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        // The first delete finds the tag and returns true; the second returns false because it is
        // already gone. No callback is awaited.
        assertTrue(sdk.deleteTag(tag.id));
        assertFalse(sdk.deleteTag(tag.id));
        assertTrue(sdk.getTags().isEmpty());
    }

    @Test
    public void historyListsTheTagsEvents() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        // A range from 0 to Long.MAX_VALUE takes in every event of the tag.
        sdk.getTagHistory(tag.id, 0, Long.MAX_VALUE);
        Object[] history = harness.await("onHistory", WAIT);
        assertEquals(RFCResult.SUCCESS, history[0]);
        HashMap<String, ArrayList<Byte>> events = (HashMap<String, ArrayList<Byte>>) history[1];
        // Only the issue has happened, so there is exactly one event, keyed with an "ISSUED@"
        // prefix.
        assertEquals(1, events.size());
        assertTrue(events.keySet().iterator().next().startsWith("ISSUED@"));
    }

    // BACKUP clears the local tags and their files; RESTORE and its automatic RESTORE_ACK bring
    // them back, and the acknowledged copy is dropped, so the next start keeps the session. A copy
    // still waiting for its ack survives a restart, which it keeps from restoring the session,
    // and ackRestore after login acks it.
    @Test
    public void backupClearsTheTagsAndRestoreBringsThemBack() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        // A second tag of another type means backup and restore must handle more than one tag.
        RFCTag stored = issue(harness, sdk, new RFCTagType(2, "Stored value"), null);
        sdk.backupData();
        // awaitFirst gives only the callback's first argument, the result.
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onBackupCompleted", WAIT));
        assertTrue(sdk.getTags().isEmpty());
        assertFalse(tagFile(tag).exists());

        sdk.restoreData();
        CredentialStore store = CredentialStore.getInstance();
        // Steps the looper until the restore's reply has stored its pending copy, before the ack's
        // reply drops it; that copy is kept for the second half of the test.
        runUntil(() -> store.getPendingBackup() != null);
        SignedData kept = store.getPendingBackup();
        // The instance taken from getInstance is released under this test, as the SDK's own
        // objects are.
        store.release(this);
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onRestoreCompleted", WAIT));
        // The automatic ack does not fire onAckReceive; only ackRestore does.
        assertEquals(0, harness.count("onAckReceive"));
        assertEquals(tag.toString(), sdk.getTag(tag.id).toString());
        assertTrue(tagFile(tag).isFile());

        restart();
        // With the acknowledged copy dropped, the next start restores the logged-in session.
        assertEquals("egged-service", sdk.getLoggedUser());
        assertEquals(tag.toString(), sdk.getTag(tag.id).toString());
        assertEquals(stored.toString(), sdk.getTag(stored.id).toString());
        sdk.ackRestore();
        // A wait of 0 works because, with nothing pending, the answer is already recorded.
        assertEquals(RFCResult.NO_DATA_TO_RESTORE, harness.awaitFirst("onAckReceive", 0));

        // as if the app had stopped between the restore's reply and its ack's reply
        CredentialStore current = CredentialStore.getInstance();
        // Putting the kept copy back and removing the tags recreates the state of an app stopped
        // after the restore reply and before the ack reply.
        current.saveSignedData(kept);
        current.removeTags();
        current.release(this);
        restart();
        // The pending copy keeps the session from being restored at this start, so no user is
        // logged in.
        assertNull(sdk.getLoggedUser());
        assertEquals(RFCResult.SUCCESS, harness.login(sdk));
        sdk.ackRestore();
        // After a fresh login, ackRestore acknowledges the pending copy and the tags come back.
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onAckReceive", WAIT));
        assertEquals(tag.toString(), sdk.getTag(tag.id).toString());
        assertEquals(stored.toString(), sdk.getTag(stored.id).toString());
        sdk.ackRestore();
        assertEquals(RFCResult.NO_DATA_TO_RESTORE, harness.awaitFirst("onAckReceive", 0));
        // With the copy acknowledged, a further start restores the session again.
        restart();
        assertEquals("egged-service", sdk.getLoggedUser());
    }

    @Test
    public void ackRestoreWithNothingRestoredAnswersAtOnce() throws Exception {
        sdk.ackRestore();
        assertEquals(RFCResult.NO_DATA_TO_RESTORE, harness.awaitFirst("onAckReceive", 0));
    }

    // Reports wait in the SDK's database until a REPORTS reply's lastReport covers them.
    @Test
    public void reportsReachTheServerAndLeaveTheDatabase() throws Exception {
        sdk.sendReport("rider note");
        // The returned session id is expected to come back as the traceId of that bug report.
        int session = sdk.syncReports("door 2 stuck");
        sdk.syncReports();
        ReportLogger reports = ReportLogger.getInstance();
        try {
            long end = System.currentTimeMillis() + WAIT;
            // Polls every 10 ms until the logger's first 100 reports are empty, meaning a REPORTS
            // reply has covered them, or until WAIT runs out.
            while (!reports.getReports(100).isEmpty() && System.currentTimeMillis() < end) {
                SdkHarness.idle(10);
                Thread.sleep(10);
            }
            assertTrue(reports.getReports(100).isEmpty());
        } finally {
            // Released in finally, so the logger instance is handed back even when the assert
            // fails.
            reports.release(this);
        }
        JSONObject note = null, bug = null;
        for (JSONObject report : backend.getReports()) {
            if (report.optString("message").equals("rider note")) note = report;
            // The bug report's message starts with "message: " before the text given to
            // syncReports.
            if (report.optString("message").startsWith("message: door 2 stuck")) bug = report;
        }
        assertNotNull(note);
        // Both sides are compared as strings, since the traceId is read with getString.
        assertEquals(String.valueOf(session), bug.getString("traceId"));
    }

    // Check-in sends the phone's fix with VALIDATE; the record comes back under the user's key.
    @Test
    public void checkInBringsTheValidatedRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK can read the last known fix only with the fine-location permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.78);
        fix.setLongitude(35.22);
        fix.setAccuracy(8f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The check-in reads this GPS fix from the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        sdk.performTripValidation(7, true);
        Object[] trip = harness.await("onTripValidation", WAIT);
        assertEquals(RFCResult.SUCCESS, trip[0]);
        // The trip id 7 passed in comes back as the second argument.
        assertEquals(7, trip[1]);
        CValidation validation = (CValidation) trip[2];
        assertTrue(validation.time > 0);
        assertEquals(31.78, validation.location.latitude, 1e-9);
        assertEquals(35.22, validation.location.longitude, 1e-9);
        // Accuracy travels with the fix as a float and is read back through the accuarcy field.
        assertEquals(8.0, validation.location.accuarcy, 1e-9);
    }
}
