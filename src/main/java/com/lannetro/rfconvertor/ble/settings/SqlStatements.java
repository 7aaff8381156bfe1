/*
 * Builds the app's SQL text once, when the class loads, by filling table and column names into
 * MessageFormat patterns. The CREATE statements and the INSERT statements with (?,?) placeholders
 * are complete, and their arguments bind in the listed column order. The DELETE, SELECT and INSERT
 * OR REPLACE strings stop after "=" or VALUES, so the caller appends the compared value or the
 * value tuples before running them.
 */
package com.lannetro.rfconvertor.ble.settings;

import java.text.MessageFormat;

/**
 * SQL statements.
 */
public final class SqlStatements {
    public static final String enableForeignKeys = "PRAGMA foreign_keys = ON";

    public static final String createReportTable = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT NOT NULL);",
            "tblC", "columnG", "columnH");

    /**
     * tblF, tblD, tblE and tblJ all use a column named columnF as their primary key.
     */
    public static final String createTblF = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT NOT NULL);",
            "tblF", "columnF", "columnA");

    /**
     * tblA is the only table here without a primary key, so repeated columnC values are allowed,
     * and the DELETE strings below remove rows by columnC.
     */
    public static final String createTblA = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} TEXT NOT NULL,{2} TEXT);",
            "tblA", "columnC", "columnD");

    public static final String createTblD = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT,{3} INTEGER);",
            "tblD", "columnF", "columnB", "columnE");

    public static final String createTblG = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT NOT NULL,{3} BOOL NOT NULL);",
            "tblG", "columnG", "columnI", "columnJ");

    public static final String createTblE = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT NOT NULL);",
            "tblE", "columnF", "columnK");

    public static final String createTblJ = MessageFormat.format(
            "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY NOT NULL,{2} TEXT NOT NULL,{3} TEXT NOT NULL);",
            "tblJ", "columnF", "columnL", "columnM");

    public static final String insertIntoTblG = MessageFormat.format(
            "INSERT INTO {0} ({1},{2},{3}) VALUES (?,?,?);",
            "tblG", "columnG", "columnI", "columnJ");

    public static final String insertReport = MessageFormat.format(
            "INSERT INTO {0} ({1},{2}) VALUES (?,?);",
            "tblC", "columnG", "columnH");

    /**
     * The placeholders bind columnF, columnM and columnL in that order, which differs from the
     * column order in createTblJ.
     */
    public static final String insertIntoTblJ = MessageFormat.format(
            "INSERT INTO {0} ({1},{2},{3}) VALUES (?,?,?);",
            "tblJ", "columnF", "columnM", "columnL");

    /**
     * Ends after VALUES; the caller appends the value tuples.
     */
    public static final String insertIntoTblA = MessageFormat.format(
            "INSERT INTO {0} ({1},{2}) VALUES ",
            "tblA", "columnC", "columnD");

    /**
     * The quoted literal is passed as an argument, not written into the pattern, because
     * MessageFormat treats single quotes in a pattern as escapes and would drop them.
     */
    public static final String deleteValueAFromTblA = MessageFormat.format(
            "DELETE FROM {0} WHERE {1}={2} ",
            "tblA", "columnC", "'valueA'");

    public static final String deleteValueBFromTblA = MessageFormat.format(
            "DELETE FROM {0} WHERE {1}={2} ",
            "tblA", "columnC", "'valueB'");

    public static final String deleteValueDFromTblA = MessageFormat.format(
            "DELETE FROM {0} WHERE {1}={2} ",
            "tblA", "columnC", "'valueD'");

    public static final String deleteAllFromTblD = MessageFormat.format(
            "DELETE FROM {0} ",
            "tblD");

    public static final String deleteFromTblJWhereColumnK = MessageFormat.format(
            "DELETE FROM {0} WHERE {1}=",
            "tblJ", "columnK");

    /**
     * INSERT OR REPLACE replaces any existing row that has the same columnF, which is the primary
     * key of tblD.
     */
    public static final String replaceIntoTblD = MessageFormat.format(
            "INSERT OR REPLACE INTO {0} ({1},{2},{3}) VALUES ",
            "tblD", "columnF", "columnB", "columnE");

    /**
     * Placeholders are numbered by argument position, so {2} selects columnB while {1} names the
     * compared column, columnF.
     */
    public static final String selectColumnBFromTblD = MessageFormat.format(
            "SELECT {2} FROM {0} WHERE {1}=",
            "tblD", "columnF", "columnB");

    public static final String replaceIntoTblE = MessageFormat.format(
            "INSERT OR REPLACE INTO {0} ({1},{2}) VALUES ",
            "tblE", "columnF", "columnK");

    /**
     * Here argument {0} is the column and {1} is the table, the reverse of the order in the other
     * patterns.
     */
    public static final String selectDistinctColumnKFromTblE = MessageFormat.format(
            "SELECT DISTINCT {0} FROM {1}",
            "columnK", "tblE");

    public static final String selectDistinctFromTblJ = MessageFormat.format(
            "SELECT DISTINCT * FROM {0} WHERE {1}=",
            "tblJ", "columnF");

}
