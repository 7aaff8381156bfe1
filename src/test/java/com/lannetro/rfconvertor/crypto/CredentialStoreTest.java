/*
 * Checks, under Robolectric, three pieces of storage. The credential store keeps a session and
 * tags through a release of its singleton and a fresh getInstance. The report logger returns
 * reports oldest first and deletes them up to an acknowledged timestamp. The SQL statements for
 * tblD work against an in-memory database. Each singleton is taken with getInstance and released
 * with the test as owner in a finally block, so a failed assertion does not leave it held.
 */
package com.lannetro.rfconvertor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannetro.rfconvertor.ble.report.DatabaseState;
import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.rfconvertor.ble.settings.SqlStatements;
import com.lannetro.rfconvertor.events.BaseMessage;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.tools.helpers.AppContextHolder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {

    /**
     * One signed block reused for both the "ck" and "fields" entries of TAG; only its shape
     * matters here.
     */
    private static final String BLOCK = "{\"key\":3,\"data\":\"0A0B\",\"iv\":\"0C0D\",\"signature\":\"0E0F\"}";
    /**
     * The tag's id is the string "77", yet the test finds the tag in getTagMap under the long key
     * 77L.
     */
    private static final String TAG = "{\"id\":\"77\",\"name\":\"card\","
            + "\"type\":{\"id\":5,\"name\":\"monthly\",\"fields\":[]},"
            + "\"data\":{\"uid\":\"04A1B2C3\",\"ck\":" + BLOCK + ",\"fields\":" + BLOCK + ",\"map\":[],\"signature\":\"01\"}}";

    @Before
    public void setUp() {
        // Must run before any getInstance call, so the singletons built in the tests have an
        // application context.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
    }

    // A restarted SDK restores the session only from what the store kept: the user's database and
    // credentials, the token, and tags whose files still match the kept time XOR key.
    @Test
    public void keepsSessionAndTagsAcrossARestart() throws Exception {
        CredentialStore store = CredentialStore.getInstance();
        store.setUsername("dana");
        store.setPassword("secret");
        store.setToken(new ExpiringValue("a.b.c", 1234L));
        // Persists the user name, password and token set above; the checks after the second
        // getInstance depend on them being stored.
        store.save();
        // 99L is the key used to XOR the tag file's time; the test reads it back through getTagKey
        // and the stored timestamp.
        store.updateTag(new Device(new JSONObject(TAG)), 99L, false);
        // Read before the release so it can be compared with what the rebuilt store reports.
        final int deviceId = store.getDeviceId();
        // Drops this test's hold, so the getInstance below is expected to rebuild the store from
        // what was saved.
        store.release(this);

        store = CredentialStore.getInstance();
        try {
            assertEquals("dana", store.getUsername());
            assertEquals("a.b.c", store.getToken().value);
            assertEquals(deviceId, store.getDeviceId());
            assertEquals(DatabaseState.DatabaseStatus.DATABASE_FOUND, store.checkDatabase("dana", false));
            // A user name that was never saved must not match the kept database.
            assertEquals(DatabaseState.DatabaseStatus.DATABASE_NOT_FOUND, store.checkDatabase("eli", false));
            assertEquals(CredentialStore.AuthResult.SUCCESS, store.verifyPassword("dana", "secret"));
            assertEquals(CredentialStore.AuthResult.WRONG_CREDENTIALS, store.verifyPassword("dana", "other"));

            // The tag's file name is derived from its uid, so the file is found through the tag
            // map, not by a fixed name.
            final String fileName = store.fileNameFor(store.getTagMap().get(77L).data.uid);
            final File tagFile = new File(store.getTagDirectory() + fileName);
            assertEquals(99L, store.getTagKey(fileName));
            // The stored value is lastModified ^ 99, and XOR undoes itself. With a file time of
            // 1000, the store keeps 1000 ^ 99 = 907, and 907 ^ 99 gives 1000 back.
            assertEquals(tagFile.lastModified() ^ 99L, (long) store.getTagTimestamps().get(77L));

            // Locking clears the token, so getToken returns null afterwards.
            store.lockStore();
            assertNull(store.getToken());
        } finally {
            // Releases the second instance even when an assertion fails, so later tests do not
            // share it.
            store.release(this);
        }
    }

    // ReportSync sends the oldest reports first and deletes only those the server acknowledged.
    @Test
    public void reportQueueGivesOldestFirstAndDeletesUpToTheAcknowledgedOne() {
        final ReportLogger logger = ReportLogger.getInstance();
        try {
            final BaseMessage first = new BaseMessage(MessageType.MESSAGE, "one");
            final BaseMessage second = new BaseMessage(MessageType.MESSAGE, "two");
            final BaseMessage third = new BaseMessage(MessageType.MESSAGE, "three");
            // Logged third, first, second, so an answer of first then second cannot come from
            // insertion order.
            logger.log(third);
            logger.log(first);
            logger.log(second);

            final ArrayList<String> batch = logger.getReports(2);
            assertEquals(2, batch.size());
            assertEquals(first.toString(), batch.get(0));
            assertEquals(second.toString(), batch.get(1));

            // Deletes from 0 up to and including second's timestamp: first and second go, and only
            // third is left.
            logger.deleteReports(0, second.timestamp);
            final ArrayList<String> rest = logger.getReports(100);
            assertEquals(1, rest.size());
            assertEquals(third.toString(), rest.get(0));
        } finally {
            logger.release(this);
        }
    }

    // tblD rows are written with replaceIntoTblD and read back by key with selectColumnBFromTblD.
    @Test
    public void tblDIsReadBackByItsKey() {
        // A null cursor factory gives a memory-backed database, so nothing is left on disk after
        // close.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL(SqlStatements.createTblD);
            // The statement ends before its value tuples, so rows are appended as (key, column B,
            // flag).
            db.execSQL(SqlStatements.replaceIntoTblD + "(7,'seven',1),(8,'eight',0)");
            // The select ends at the key comparison, and "?" is appended and bound to "8"; only
            // the row with key 8 may come back.
            final Cursor rows = db.rawQuery(SqlStatements.selectColumnBFromTblD + "?", new String[] {"8"});
            assertTrue(rows.moveToFirst());
            assertEquals(1, rows.getCount());
            assertEquals("eight", rows.getString(0));
            // The cursor is closed before the database in the finally block.
            rows.close();
        } finally {
            db.close();
        }
    }
}
