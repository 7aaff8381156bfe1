/*
 * Queues reports in a SQLite table through a DatabaseManager and hands them out for sync. Callers
 * take the shared instance with getInstance and hand it back with release. log inserts a report
 * and then fires reportEvent, getReports reads the oldest ones, and deleteReports drops a range
 * once they are sent. All database work runs while holding the manager's lock, so inserts, reads
 * and deletes from different threads do not interleave.
 */
package com.lannetro.rfconvertor.ble.report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannetro.rfconvertor.ble.settings.SqlStatements;
import com.lannetro.rfconvertor.events.BaseMessage;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.database.DatabaseManager;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;

/**
 * Reference-counted report queue. Each report is kept in the SDK's database as its JSON text,
 * keyed by its timestamp, until a sync deletes it.
 */
public final class ReportLogger extends ReleasableObject {
    private static final String DATABASE_NAME = "rfconvertor.db";
    /**
     * LIMIT is bound as text from getReports' max; with max 0 the list comes back empty.
     */
    private static final String SELECT_REPORTS = "SELECT columnH FROM tblC ORDER BY columnG LIMIT ?";
    private static final String DELETE_REPORTS = "DELETE FROM tblC WHERE columnG BETWEEN ? AND ?";

    private static ReportLogger instance;
    private static int refCount;

    private final DatabaseManager database = new DatabaseManager(DATABASE_NAME, 1);

    /**
     * Fires after a report is queued.
     */
    public final Event<ReportLogger> reportEvent = new Event<>(this);

    private ReportLogger() {
    }

    public static ReportLogger getInstance() {
        // The first call builds the instance and each call counts one more holder, so two calls
        // leave refCount at 2.
        if (instance == null) instance = new ReportLogger();
        refCount++;
        return instance;
    }

    public void log(BaseMessage report) {
        try {
            synchronized (database) {
                open().execSQL(SqlStatements.insertReport, new Object[]{report.timestamp, report.toString()});
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
            // A failed insert returns before the event, so observers are told only about reports
            // that were stored.
            return;
        }
        reportEvent.invokeAll();
    }

    public void log(Throwable throwable) {
        // The stack trace text becomes the body of an EXCEPTION report, queued like any other.
        log(new BaseMessage(MessageType.EXCEPTION, Log.getStackTraceString(throwable)));
    }

    /**
     * @return the JSON text of the oldest reports, at most max of them
     */
    public ArrayList<String> getReports(int max) {
        final ArrayList<String> reports = new ArrayList<>();
        synchronized (database) {
            final Cursor cursor = open().rawQuery(SELECT_REPORTS, new String[]{String.valueOf(max)});
            try {
                while (cursor.moveToNext()) {
                    reports.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return reports;
    }

    /**
     * Deletes the reports whose timestamps lie from..to, both included.
     */
    public void deleteReports(long from, long to) {
        synchronized (database) {
            open().execSQL(DELETE_REPORTS, new Object[]{from, to});
        }
    }

    private SQLiteDatabase open() {
        // Each call asks the manager for the database, passing the report table's create
        // statement.
        return database.getDatabase(SqlStatements.createReportTable, true);
    }

    @Override
    public void release(Object owner) {
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        super.release(owner);
        reportEvent.detachObservers(owner);
        // With two holders, the first release only detaches that holder's observers. The second
        // closes the database and clears instance, so the next getInstance builds a fresh logger
        // with its own manager.
        if (--refCount == 0) {
            super.release(this);
            database.close();
            instance = null;
        }
    }
}
