/*
 * Describes the recordings database: one table with an autoincrement _id and six data columns. Its
 * column names are the keys AudioRecordMetadata writes, and its column indexes are the positions a
 * reader uses on a cursor.
 */
package ixlevel.audio.database;

public class RecordingDatabase implements Database {

    private static RecordingDatabase instance;

    private RecordingDatabase(){

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RecordingDatabase getInstance() {
        if (instance == null) {
            instance = new RecordingDatabase();
        }
        return instance;
    }

    /**
     * Lists the columns in table order. A query with this projection puts each column at the
     * COLUMN_INDEX_ value below, for example srate at 6, and _id at Database.COLUMN_INDEX_ID,
     * which is 0.
     */
    public static final String[] DATABASE_COLUMNS = new String[] {"_id",
            "name",
            "path",
            "rtime",
            "duration",
            "size",
            "srate"};
    private static final String DATABASE_NAME = "aar_recordings";
    private static final String DATABASE_TABLE = "tb_recordings";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on an existing
     * database.
     */
    private static final int DATABASE_VERSION = 1;


    public static final String KEY_DURATION = "duration";
    public static final String KEY_NAME = "name";
    public static final String KEY_PATH = "path";
    public static final String KEY_SIZE = "size";
    public static final String KEY_SRATE = "srate";
    public static final String KEY_TIME = "rtime";

    public static final int COLUMN_INDEX_NAME = 1;
    public static final int COLUMN_INDEX_PATH = 2;
    public static final int COLUMN_INDEX_TIME = 3;
    public static final int COLUMN_INDEX_DURATION = 4;
    public static final int COLUMN_INDEX_SIZE = 5;
    public static final int COLUMN_INDEX_SRATE = 6;

    /**
     * Run by DatabaseHelper.onCreate. Because _id autoincrements, inserts that leave it out, as
     * createContentValues does, get a fresh id. Inserts that lack name, path or rtime fail the
     * not-null rules.
     */
    private static final String CREATE_TABLE_SQL = "create table " + DATABASE_TABLE + " (" +
            "_id integer primary key autoincrement, " +
            KEY_NAME + " text not null, " +
            KEY_PATH + " text not null, " +
            KEY_TIME + " text not null, " +
            KEY_DURATION + " integer, " +
            KEY_SIZE + " integer, " +
            KEY_SRATE + " integer);";

    @Override
    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    @Override
    public String getDatabaseTableCreationSQL() { return CREATE_TABLE_SQL; }

    @Override
    public String getDatabaseTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
