/*
 * Describes one database for DatabaseUtil's helper: its file name, version, table name and
 * creation SQL.
 */
package ixlevel.audio.database;

public interface Database {
    int COLUMN_INDEX_ID = 0;
    String KEY_ROWID = "_id";

    String getDatabaseName();

    String getDatabaseTableCreationSQL();

    String getDatabaseTableName();

    int getDatabaseVersion();
}
