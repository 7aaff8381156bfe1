/*
 * Wraps an SQLiteOpenHelper that runs caller-given SQL statements only when the database file is
 * first created. Callers pass the creation statements to getDatabase, which hands them to the
 * helper before opening it, so onCreate sees them. Once the file exists the statements are
 * ignored, and a version change runs nothing because onUpgrade is empty. columnIndexOf probes an
 * open database for a column, and close or finalization closes the helper.
 */
package com.lannetro.tools.helpers.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.text.MessageFormat;
import java.util.ArrayList;

/*
 * Database manager handles SQlite instances
 */
public final class DatabaseManager {
    /*
     * OpenHelper is used for SQlite manipulations
     */
    private static final class DbOpenHelper extends SQLiteOpenHelper {
        /*
         * Statements to exec
         */
        private ArrayList<String> statements = new ArrayList<>();

        /*
         * Ctor
         */
        public DbOpenHelper(final String databaseName, final int databaseVersion) {
            super(AppContextHolder.getContext(), databaseName, null, databaseVersion);
        }

        /*
         * Call back for creating SQlite database
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Statements run in list order, so a statement that depends on a table must come after
            // the one that creates it; a failing statement throws out of onCreate.
            for (final String statement : statements) {
                db.execSQL(statement);
            }
        }

        /*
         * Call back for upgrading database version
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }

        /*
         * Sets the statements to exec
         */
        public void setStatements(final ArrayList<String> statements) {
            this.statements = statements;
        }
    }

    //endregion OpenHelper

    //region DatabaseManager

    private final DbOpenHelper helper;

    /*
     * Ctor
     */
    public DatabaseManager(final String databaseName, final int databaseVersion) {
        helper = new DbOpenHelper(databaseName, databaseVersion);
    }

    /*
     * Returns the index of column in a table
     */
    public int columnIndexOf(final SQLiteDatabase db, final String table, final String column) {
        int index = -1;
        Cursor c = null;
        try {
            // Learns the table's column layout by querying every column; any error, such as a
            // missing table, is logged and leaves the result at -1.
            c = db.rawQuery(MessageFormat.format("SELECT * FROM {0}", table), null);
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
        if (c != null) {
            // getColumnIndex also gives -1 when the table lacks the column.
            index = c.getColumnIndex(column);
            c.close();
        }
        return index;
    }

    /*
     * Gets an instance of database
     */
    public SQLiteDatabase getDatabase(final String statement, final boolean readWrite) {
        final ArrayList<String> statements = new ArrayList<>();
        statements.add(statement);
        return getDatabase(statements, readWrite);
    }

    /*
     * Gets an instance of database
     */
    public SQLiteDatabase getDatabase(final ArrayList<String> statements, final boolean readWrite) {
        SQLiteDatabase db;
        // This must come before the open call below, because the helper reads the statements only
        // inside onCreate during that call.
        helper.setStatements(statements);
        if (readWrite) {
            db = helper.getWritableDatabase();
        } else {
            db = helper.getReadableDatabase();
        }
        return db;
    }

    /*
     * Close database
     */
    public void close() {
        helper.close();
    }

    /*
     * Dtor
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    //endregion DatabaseManager
}
