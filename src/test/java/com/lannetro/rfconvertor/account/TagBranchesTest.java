package com.lannetro.rfconvertor.account;

import static com.lannetro.rfconvertor.account.TagJobsTest.MONTHLY;
import static com.lannetro.rfconvertor.account.TagJobsTest.WAIT;
import static com.lannetro.rfconvertor.account.TagJobsTest.issue;
import static com.lannetro.rfconvertor.account.TagJobsTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.rfconvertor.convertor.RfConverter;
import com.lannetro.rfconvertor.convertor.SdkHarness;
import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.stubs.backend.BackendServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the tag jobs rest on: replies that fail the SDK's checks, answers given without the
 * server, and the server's error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TagBranchesTest {
    private BackendServer backend;
    private SdkHarness harness;
    private RfConverter sdk;
    private CredentialStore store;

    @Before
    public void setUp() throws Exception {
        backend = SdkHarness.startBackend();
        harness = new SdkHarness();
        // Every test starts with the user logged in. The store is taken separately and released in
        // tearDown by this same owner.
        sdk = TagJobsTest.loggedIn(harness);
        store = CredentialStore.getInstance();
    }

    @After
    public void tearDown() {
        backend.stop();
        store.release(this);
        sdk.release(this);
    }

    // The tag ack's reply must open under the GENERATE_TAG block and match its mac. A mismatch
    // stores nothing and keeps the block, so the next issueTag acks it again instead of asking for
    // a new tag.
    @Test
    public void tagAckWithABadSignatureIsRejectedAndAckedAgainLater() throws Exception {
        sdk.issueTag(MONTHLY);
        // Stepping the looper one task at a time stops after the GENERATE_TAG reply is stored but
        // before the TAG_ACK reply is checked.
        runUntil(() -> store.findRequest(MONTHLY.id) != null);
        // the GENERATE_TAG reply is handled and its TAG_ACK is on the way
        ArrayList<Byte> mac = store.findRequest(MONTHLY.id).body.signature;
        // XOR with 1 flips the lowest bit of the first byte. The second XOR at the retry restores
        // it exactly.
        mac.set(0, (byte) (mac.get(0) ^ 1));
        Object[] issued = harness.await("onTagIssued", WAIT);
        assertEquals(RFCResult.FAILURE, issued[0]);
        assertNull(issued[1]);
        assertTrue(sdk.getTags().isEmpty());

        mac.set(0, (byte) (mac.get(0) ^ 1));
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        assertEquals(tag, sdk.getTag(tag.id));
        assertNull(store.findRequest(MONTHLY.id));
    }

    // The check-in record opens under MD5 of the user's key and carries a location only when the
    // phone sent one.
    @Test
    public void checkInWithoutAFixOrUnderAnotherKey() throws Exception {
        sdk.performTripValidation(7, true);
        Object[] trip = harness.await("onTripValidation", WAIT);
        assertEquals(RFCResult.SUCCESS, trip[0]);
        // No location permission was granted here, so the record carries no location.
        assertNull(((CValidation) trip[2]).location);

        ArrayList<Byte> cdpk = store.getUserData().cdpk;
        // With one bit of the user's key changed, the record no longer opens: FAILURE and no
        // record.
        cdpk.set(0, (byte) (cdpk.get(0) ^ 1));
        sdk.performTripValidation(7, true);
        trip = harness.await("onTripValidation", WAIT);
        assertEquals(RFCResult.FAILURE, trip[0]);
        assertNull(trip[2]);
    }

    // A tag that is not stored, a bad range, nothing to back up: answered at once, unsent. With no
    // backup on the server and no kept copy, a restore has nothing to restore.
    @Test
    public void missingTagsAndEmptyBackupsAreAnsweredWithoutData() throws Exception {
        sdk.queryTag(4242);
        // A wait of 0 expects the answer to have come already, without a request.
        Object[] queried = harness.await("onTagQueried", 0);
        assertEquals(RFCResult.FAILURE, queried[0]);
        assertNull(queried[1]);
        // The range runs backwards, 10 to 5.
        sdk.getTagHistory(4242, 10, 5);
        assertEquals(RFCResult.BAD_INPUT, harness.awaitFirst("onHistory", 0));
        sdk.backupData();
        assertEquals(RFCResult.NOT_EXIST, harness.awaitFirst("onBackupCompleted", 0));

        sdk.restoreData();
        assertEquals(RFCResult.NO_DATA_TO_RESTORE, harness.awaitFirst("onRestoreCompleted", WAIT));
        assertNull(store.getPendingBackup());
    }

    // A restore whose reply does not open keeps its copy; ackRestore acks that copy on its own,
    // answers in onAckReceive, brings the tag back and drops the copy.
    @Test
    public void ackRestoreAcksTheKeptCopy() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        sdk.backupData();
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onBackupCompleted", WAIT));
        sdk.restoreData();
        runUntil(() -> store.getPendingBackup() != null);
        // the RESTORE reply is kept and its RESTORE_ACK is on the way
        ArrayList<Byte> mac = store.getPendingBackup().data.signature;
        mac.set(0, (byte) (mac.get(0) ^ 1));
        assertEquals(RFCResult.FAILURE, harness.awaitFirst("onRestoreCompleted", WAIT));
        assertTrue(sdk.getTags().isEmpty());

        mac.set(0, (byte) (mac.get(0) ^ 1));
        sdk.ackRestore();
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onAckReceive", WAIT));
        // The failed restore answered once. ackRestore answers in onAckReceive and does not call
        // onRestoreCompleted again.
        assertEquals(1, harness.count("onRestoreCompleted"));
        assertEquals(tag, sdk.getTag(tag.id));
        assertNull(store.getPendingBackup());
    }

    // Server error codes: 409 for a type the user holds, 404 for an unknown type, and a refund of a
    // refunded tag, which marks the local copy UNREGISTERED.
    @Test
    public void serverErrorCodesReachTheListener() throws Exception {
        RFCTag tag = issue(harness, sdk, MONTHLY, null);
        sdk.issueTag(MONTHLY);
        Object[] issued = harness.await("onTagIssued", WAIT);
        assertEquals(RFCResult.ALREADY_EXIST, issued[0]);
        assertNull(issued[1]);
        // The server knows no type 99.
        sdk.issueTag(new RFCTagType(99, "none"));
        assertEquals(RFCResult.NOT_EXIST, harness.awaitFirst("onTagIssued", WAIT));
        assertEquals(1, sdk.getTags().size());

        sdk.refundTag(tag.id);
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onTagRefund", WAIT));
        sdk.refundTag(tag.id);
        Object[] refunded = harness.await("onTagRefund", WAIT);
        assertEquals(RFCResult.SERVER_ERROR, refunded[0]);
        // The second refund fails with SERVER_ERROR but still marks the tag UNREGISTERED, both in
        // the reply and locally.
        assertEquals(RFCTag.Status.UNREGISTERED, ((RFCTag) refunded[1]).status);
        assertEquals(RFCTag.Status.UNREGISTERED, sdk.getTag(tag.id).status);
    }
}
