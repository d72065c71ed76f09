/*
 * Keeps the app's on-device SQLite store: it creates and migrates the schema and offers static
 * helpers that read and write stocks, clients, active groups, notes and scanned order items. Every
 * helper shares one static SQLiteDatabase handle, DB. CreateDatabase opens it through the
 * background DbThread, and many helpers open it lazily with the application context when it is
 * null; they throw when it exists but is closed or locked by the calling thread. Sync progress is
 * kept as named counters in SQLITE_SEQUENCE, read by the LastRowVersion getters and written by the
 * matching update methods. Zero counters passed to the bulk update methods make them insert rows
 * without first trying an update. Schema steps after the base tables live in PATCHES: a fresh
 * database runs all of them in order, and an upgrade runs them from the old version upward.
 */
package com.weltetia.ysandroid.application.local_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.CheckGStockAvailabilityData;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.orders_delivery.DeliveryScannedItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper only to create and migrate the file. The rest of its public surface is
 * static and acts on the shared DB field rather than on instances.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    /**
     * Base schema run by createSqlData on a fresh database. Each statement uses IF NOT EXISTS, so
     * running it again leaves existing tables as they are. Later columns, such as STOCKS.quantity
     * or CLIENTS.bulstat, are not here; PATCHES adds them, and onCreate applies those patches
     * right after these tables.
     */
    final private DbItem[] Tables = {
    new DbItem("STOCKS","CREATE TABLE IF NOT EXISTS STOCKS" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, db_id INTEGER," +
    "db_pid INTEGER, tip INTEGER, name TEXT UTF8, first_letter TEXT UTF8, price DOUBLE," +
    "last_modifyed DATETIME, pic BLOB)"),
    new DbItem("CLIENTS", "CREATE TABLE IF NOT EXISTS CLIENTS" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, db_id INTEGER," +
    "name TEXT UTF8, first_letter TEXT UTF8, saldo DOUBLE, last_modifyed DATETIME," +
    "client_number TEXT UTF8)"),
    new DbItem("ACTIVE_GROUPS", "CREATE TABLE IF NOT EXISTS ACTIVE_GROUPS" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    "db_id INTEGER, gr_id INTEGER, last_modifyed DATETIME)"),
    new DbItem("BARCODE_ACCUMULATOR", "CREATE TABLE IF NOT EXISTS BARCODE_ACCUMULATOR" + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
    "BARCODE TEXT UTF8, QUANTITY DOUBLE, NAME TEXT UTF8, MASK TEXT UTF8," +
    "COUNTABLE TINYINT, UNKNOWN TINYINT)"),
    new DbItem("ORDER_PROTOCOL", "CREATE TABLE IF NOT EXISTS ORDER_PROTOCOL" + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
    "STK_ID INTEGER, BARCODE TEXT UTF8, STK_NAME TEXT UTF8, ORDERED_QUANTITY DOUBLE," +
    "SUB_ID INTEGER, NOTE TEXT UTF8, DELIVERED_QUANTITY DOUBLE, QUANTITY DOUBLE," +
    "BARCODE_MASK TEXT UTF8, COUNTABLE INTEGER, PROTOCOL_ITEM TINYINT," +
    "CONSIGNMENT TEXT UTF8, BEST_BEFORE DATETIME)"),
    new DbItem("NOTES", "CREATE TABLE IF NOT EXISTS NOTES" + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
    "NOTE TEXT UTF8, DELETED TINYINT)"),
    new DbItem("ORDER_PROTOCOL_SCANNED_ITEMS", "CREATE TABLE IF NOT EXISTS ORDER_PROTOCOL_SCANNED_ITEMS" + "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
    "PROTOCOL_ID INTEGER, STK_ID INTEGER, BARCODE TEXT UTF8, QUANTITY DOUBLE)")
    };
    /**
     * Created after every table, since each index names a table that must already exist. They
     * cover ACTIVE_GROUPS.gr_id and STOCKS.db_pid, the columns getStocksVals joins and filters on.
     */
    final private DbItem[] Indexes = {
    new DbItem("GR_ID_INDEX", "CREATE INDEX IF NOT EXISTS GR_ID_INDEX on ACTIVE_GROUPS (gr_id)"),
    new DbItem("DB_PID_INDEX", "CREATE INDEX IF NOT EXISTS DB_PID_INDEX on STOCKS (db_pid)"),
    };

    /**
     * Shared handle used by every static helper. DbThread.onPostExecute sets it, and so do the
     * lazy-open branches in the helpers. closeDatabase closes it but keeps the reference, so later
     * readiness checks see !isOpen() and throw instead of reopening.
     */
    private static SQLiteDatabase DB;
    private static Boolean openingDB = false;//set while DbThread is opening the database
    /**
     * Passed to SQLiteOpenHelper. It must equal the highest key in PATCHES, because onUpgrade
     * looks up every version from the old one plus one up to this value.
     */
    private static final int DB_VERSION = 63;

    /**
     * Immutable snapshot of the groups, stocks and pictures counters read from SQLITE_SEQUENCE.
     * GetGroupsStocksPicsLastRowVersion fills all three fields with 0 when any of the three
     * counter rows is missing.
     */
    public static class GroupsStocksPicsData{
        final public int groupsLastRowVersion;
        final public int stocksLastRowVersion;
        final public int picsLastRowVersion;
        public GroupsStocksPicsData(int groupsLastRowVersion, int stocksLastRowVersion, int picsLastRowVersion){
            this.groupsLastRowVersion = groupsLastRowVersion;
            this.stocksLastRowVersion = stocksLastRowVersion;
            this.picsLastRowVersion = picsLastRowVersion;
        }
    }

    /**
     * The base step does nothing. Each entry in PATCHES overrides apply with the SQL for its
     * version.
     */
    private static class Patch {
        void apply(SQLiteDatabase database) {}
        public void revert(SQLiteDatabase database) {}
    }

    /**
     * Migration steps keyed by schema version. The double-brace initializer fills an anonymous
     * LinkedHashMap subclass, and its insertion order, 51 through 63, is the order onCreate
     * applies the steps. onUpgrade instead fetches steps by key, so every version in the upgrade
     * range needs an entry.
     */
    private static final LinkedHashMap<Number, Patch> PATCHES = new LinkedHashMap<Number, Patch>() {{
        // Seeds the clients, stocks and groups sync counters at zero. SQLITE_SEQUENCE exists at
        // this point because the AUTOINCREMENT tables were created first. Rows under these names
        // match no table, so the helpers use them as plain named counters.
        put(51, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('SERVER_SYNC_DATA_CLIENTS', '0');");
                database.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('SERVER_SYNC_DATA_STOCKS', '0');");
                database.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('SERVER_SYNC_DATA_GROUPS', '0');");
            }

            @Override
            public void revert(SQLiteDatabase database) {
                database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_CLIENTS';");
                database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_STOCKS';");
                database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_GROUPS';");
            }
        });

        // Adds the pictures counter, the third value read by GetGroupsStocksPicsLastRowVersion.
        // Without it, that method's join yields no row and it reports all zeros.
        put(52, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('SERVER_SYNC_DATA_PICS', '0');");
            }

            @Override
            public void revert(SQLiteDatabase database) {
                database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_PICS';");
            }
        });

        // DEFAULT 0 makes rows that existed before this step read 0 for stk_type and req_modifier
        // rather than null.
        put(53, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN stk_type INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN req_modifier INTEGER DEFAULT 0");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });

        // Plain ALTER TABLE with no catch, so if the column already exists the exception leaves
        // this method and stops the migration.
        put(54, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE BARCODE_ACCUMULATOR ADD COLUMN CONSIGNMENT TEXT");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });

        // Adds quantity, location and address. UpdateStockQuantities and UpdateStockData write
        // them, and getStocksVals returns them.
        put(55, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN quantity DOUBLE");
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN location TEXT UTF8");
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN address TEXT UTF8");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
        // Adds the client detail columns that UpdateClientData and UpdateClientDataFast fill and
        // getClientById reads.
        put(56, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN bulstat TEXT UTF8");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN vat_no TEXT UTF8");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN mol TEXT UTF8");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN registration_address TEXT UTF8");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN contact_address TEXT UTF8");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN works_with_this_sales_rep INTEGER");
                database.execSQL("ALTER TABLE CLIENTS ADD COLUMN is_sales_rep INTEGER");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
        put(57, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE BARCODE_ACCUMULATOR ADD COLUMN NATIVE_BARCODE TEXT");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
        // active_touch has no default, so rows from before this step hold null. Both getStocksVals
        // filters accept null as well as 1 for that reason.
        put(58, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN active_touch INTEGER");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
        // Index on STOCKS.db_id, the column matched by the db_id-keyed updates and deletes, such
        // as UpdateStockQuantities and DeleteUnusedGroupsStocks.
        put(59, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("CREATE INDEX IF NOT EXISTS STOCKS_DB_ID_INDEX on STOCKS (db_id)");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });

        // UpdateStockData writes comments, as does UpdateGroupsData for items with a non-zero tip,
        // and getStocksVals returns it.
        put(60, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                database.execSQL("ALTER TABLE STOCKS ADD COLUMN comments TEXT UTF8");
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });

        // Unlike the earlier steps, this one catches any exception from ALTER TABLE and does not
        // rethrow it, whatever the message, so a column that already exists does not stop the
        // upgrade. If the first statement fails, the second is skipped.
        put(61, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                try {
                    database.execSQL("ALTER TABLE ORDER_PROTOCOL ADD COLUMN ADRESS  TEXT UTF8");
                    database.execSQL("ALTER TABLE ORDER_PROTOCOL ADD COLUMN LOCATION   TEXT UTF8");
                }

                catch(Exception e){
                    if(e.getMessage().contains("duplicate")){

                    }
                }
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });

        // Same catch-and-continue form as version 61, adding STK_LASTBUYPRICE to ORDER_PROTOCOL.
        put(62, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                try {
                    database.execSQL("ALTER TABLE ORDER_PROTOCOL ADD COLUMN STK_LASTBUYPRICE DOUBLE");
                }

                catch(Exception e){
                    if(e.getMessage().contains("duplicate")){

                    }
                }
            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
        // STK_TAG is the second sort key in both getStocksVals queries, and UpdateStockData writes
        // it as stk_tag, since SQLite ignores case in column names. Errors are swallowed as in
        // version 61.
        put(63, new Patch() {
            @Override
            void apply(SQLiteDatabase database) {
                try {
                    database.execSQL("ALTER TABLE STOCKS ADD COLUMN STK_TAG INTEGER");
                }

                catch(Exception e){
                    if(e.getMessage().contains("duplicate")){

                    }
                }

            }

            @Override
            public void revert(SQLiteDatabase database) {

            }
        });
    }};

    /**
     * Takes the text after the last backslash and before the last dot of the configured path, so
     * "C:\Data\Shop.fdb" gives "Shop". With no backslash, lastIndexOf returns -1 and the name
     * starts at index 0. With no dot, a dot before the last backslash, or a null path, the call
     * throws and the default "LocalDb" is kept.
     */
    public static String extractDbName() {
        String dbName = "LocalDb";
        try {
            String dbPath = GlobalSettings.DBSettings.getDbPath();
            dbName = dbPath.substring(dbPath.lastIndexOf("\\") + 1, dbPath.lastIndexOf("."));
        } catch (Exception ignored) { }
        return dbName;
    }

    /**
     * Private, so instances come only from DbThread and the lazy-open branches. SQLiteOpenHelper
     * then compares the file's stored version with DB_VERSION to choose between onCreate and
     * onUpgrade.
     */
    private LocalDatabase(Context context) { super(context, extractDbName(), null, DB_VERSION); }

    /**
     * Builds the base tables and indexes, then applies every patch in insertion order. A new
     * install therefore ends with the same schema as a file upgraded step by step to DB_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createSqlData(db);
        for (Patch patch : PATCHES.values()) {
            patch.apply(db);
        }
    }

    /**
     * Applies each patch above oldVersion up to newVersion in turn; for example, old 60 and new 63
     * runs patches 61, 62 and 63. The int i is boxed to an Integer, which equals the Integer keys
     * autoboxed into PATCHES.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            PATCHES.get(i).apply(db);
        }
    }

    private void createSqlData(SQLiteDatabase db) {
        for(DbItem Table : Tables) db.execSQL(Table.getQuery());
        for(DbItem Index : Indexes) db.execSQL(Index.getQuery());
    }

    /**
     * Opens the database off the calling thread. getWritableDatabase in doInBackground is the call
     * that runs onCreate or onUpgrade. The outcome travels to onPostExecute, the only place this
     * task stores the handle in DB.
     */
    private static class DbThread extends AsyncTask<Void, Void, DatabaseHelperResult> {
        private final Context context;

        DbThread(Context context){
            this.context = context;
        }

        /**
         * Raised before the work starts, so a CreateDatabase call without force returns while this
         * open is still under way.
         */
        @Override
        protected void onPreExecute() { LocalDatabase.openingDB = true; }

        @Override
        protected DatabaseHelperResult doInBackground(Void... params) {
            DatabaseHelperResult result;
            LocalDatabase dbHelper = new LocalDatabase(context);

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = new DatabaseHelperResult(db);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                result = new DatabaseHelperResult(ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(DatabaseHelperResult result) {
            LocalDatabase.openingDB = false;
            if (result.getDatabase() == null) {
                Toast.makeText(context, result.getError(), Toast.LENGTH_LONG).show();
                return;
            }
            DB = result.getDatabase();
        }
    }

    /**
     * Starts DbThread unless a handle exists or an open is under way. With Forse set, an existing
     * handle is closed first and a new one is opened. execute().get() blocks the caller until
     * doInBackground returns, but DB is assigned later in onPostExecute on the main thread. When
     * this runs on the main thread, DB is therefore still unset, or still the closed handle, when
     * the method returns.
     */
    public static void CreateDatabase(Context curContext, boolean Forse){
        if (!Forse && (DB != null || openingDB)) {
            return;
        }
        else if ((DB != null || openingDB)){
            closeDatabase();
        }

        DbThread dbThread = new DbThread(curContext);
        try {
            DatabaseHelperResult Result = dbThread.execute().get();
        }

        catch(Exception ex)
        {
            // Errors from waiting on the task end here and do not reach the caller. Failure shows
            // only as DB still being unusable, plus the Toast from onPostExecute.
            ex.getMessage();
        }
    }

    /**
     * Runs a statement with bound parameters on the current handle. Unlike most helpers it never
     * opens the database lazily, and a null DB is reported as not initialized.
     */
    public static void ExecuteQuery(String query, Object[] params) throws Exception {
        if (DB == null) throw new Exception("Local database is not initialized");
        try {
            DB.execSQL(query, params);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Leaves DB pointing at the closed handle. Afterwards CreateDatabase without force returns
     * early, so forcing it is how to get a fresh handle.
     */
    public static void closeDatabase()
    {
        if (DB == null) return;

        DB.close();
    }

    /**
     * Returns the shared handle only when it is non-null, open and not locked by the calling
     * thread; it never opens the database itself.
     */
    public static SQLiteDatabase getDatabaseObject() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen())
            throw new Exception ("Database is not ready");

        return DB;
    }

    /**
     * True when both the groups and stocks counters are zero; the pictures counter is ignored. A
     * failure to read the counters is treated as all zeros, so it also gives true.
     */
    public static boolean shouldSynchronizeGroupsAndStocks() {
        GroupsStocksPicsData lastRowVersionData;

        try { lastRowVersionData = GetGroupsStocksPicsLastRowVersion(); } catch (Exception e) {
            lastRowVersionData = new GroupsStocksPicsData(0, 0, 0);
            e.printStackTrace();
        }

        return ((lastRowVersionData.groupsLastRowVersion == 0) && (lastRowVersionData.stocksLastRowVersion == 0));
    }

    /**
     * Needs an already open handle and throws rather than opening one. Within one transaction it
     * deletes each STOCKS row whose db_id and tip match an element's "Id" and "Tip" strings. If
     * any element fails to parse or delete, the rethrow leaves the transaction unmarked, and
     * endTransaction rolls back every delete made so far.
     */
    public static void DeleteUnusedGroupsStocks(JSONArray Data) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen())
            throw new Exception ("DeleteUnusedGroupsStocks() - Database is not ready");

        JSONObject el;
        int Id, Tip;
        int arrLen = Data.length();

        // An empty array returns before any transaction is begun.
        if (arrLen == 0){
            return;
        }


        DB.beginTransaction();
        try{

            for(int i = 0; i < arrLen; i++){
                el = (JSONObject) Data.get(i);
                Id = Integer.parseInt(MethodProxy.checkStringGlobal(el.getString("Id")));
                Tip = Integer.parseInt(MethodProxy.checkStringGlobal(el.getString("Tip")));

                // SQLite table names ignore case, so "Stocks" names the STOCKS table created
                // above.
                DB.delete("Stocks", String.format("db_id = %d and tip = %d",Id, Tip), null);
            }
            DB.setTransactionSuccessful();
        }

        catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        finally {
            DB.endTransaction();
        }
    }

    /**
     * Returns an open Cursor that the caller must close. If DB is null, it is opened here
     * synchronously with the application's base context, which runs onCreate or onUpgrade on the
     * calling thread. A non-null handle that is closed or locked by this thread throws instead.
     * Many helpers below begin with this same check-then-open block.
     */
    public static Cursor getStocksVals(int GroupId, boolean getAll) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("getStocksVals() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        try {
            // A negative GroupId lists top-level rows: tip 0, active_touch 1 or null, and a
            // negative db_pid, sorted by STK_TAG first. This branch also returns db_pid as a
            // fourteenth column, which the other branch omits.
            if (GroupId < 0) {
                return DB.rawQuery("select st.name, st.tip, st.price, st.db_id, st._id, st.pic, st.stk_type, st.req_modifier, st.quantity, st.location, st.address, st.active_touch, st.comments ,st.db_pid from stocks st " +
                        "left outer join ACTIVE_GROUPS ag on (st.db_pid = ag.gr_id)" +
                        "where (st.active_touch = 1 OR st.active_touch is null) AND (st.tip = 0)  and db_pid < 0 order by ST.STK_TAG, st.first_letter or not EXISTS " +
                        "(SELECT 1 FROM stocks st2 WHERE st2.tip = 0 and st.db_pid = st2.db_id)", new String[]{});

            } else {
                // For a group id, returns its child rows that have active_touch 1 or null. Rows
                // with tip above 0 pass regardless; other rows pass only when their db_id appears
                // as gr_id in ACTIVE_GROUPS, since the left join gives a null ag.gr_id otherwise.
                // Sorting by tip first puts tip-0 rows ahead of the others, then STK_TAG and
                // first_letter.
                return DB.rawQuery("select st.name, st.tip, st.price, st.db_id, st._id, st.pic, st.stk_type, st.req_modifier, st.quantity, st.location, st.address, st.active_touch, st.comments from stocks st " +
                        "left outer join ACTIVE_GROUPS ag on (st.db_id = ag.gr_id) " +
                        "where (st.db_pid = ?) AND (st.active_touch = 1 OR st.active_touch is null) AND ((ag.gr_id is not null) OR (st.tip > 0)) " +
                        "order by st.tip, ST.STK_TAG, st.first_letter asc", new String[]{String.valueOf(GroupId)});
            }
        }

        catch(Exception e){
            // Rethrown as a new Exception carrying only the message, so the original type and
            // stack trace are not kept.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Reads all three counters in one row by cross-joining the groups counter row with single-row
     * subqueries for stocks and pictures (ON 1=1). If any of the three rows is missing, the join
     * yields nothing. moveToFirst then leaves the cursor after the last row, and every value comes
     * back as 0. The try-with-resources closes the cursor once the result is built.
     */
    public static GroupsStocksPicsData GetGroupsStocksPicsLastRowVersion() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("GetGroupsStocksPicsLastRowVersion() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try (Cursor cursor = DB.rawQuery("SELECT S1.SEQ GROUPS_LAST_ROW_VERSION, S2.SEQ STOCKS_LAST_ROW_VERSION, S3.SEQ PICS_LAST_ROW_VERSION\n" +
                "FROM SQLITE_SEQUENCE AS S1\n" +
                "JOIN (SELECT SEQ FROM SQLITE_SEQUENCE WHERE (NAME = 'SERVER_SYNC_DATA_STOCKS')) AS S2 ON (1=1)\n" +
                "JOIN (SELECT SEQ FROM SQLITE_SEQUENCE WHERE (NAME = 'SERVER_SYNC_DATA_PICS')) AS S3 ON (1=1)\n" +
                "WHERE (NAME = 'SERVER_SYNC_DATA_GROUPS') LIMIT 1", null)) {
            cursor.moveToFirst();
            GroupsStocksPicsData result = !cursor.isAfterLast() ?
                    new GroupsStocksPicsData(cursor.getInt(cursor.getColumnIndex("GROUPS_LAST_ROW_VERSION")),
                            cursor.getInt(cursor.getColumnIndex("STOCKS_LAST_ROW_VERSION")),
                            cursor.getInt(cursor.getColumnIndex("PICS_LAST_ROW_VERSION"))) :
                    new GroupsStocksPicsData( 0,0,0);

            return result;
        }
        catch(Exception ex) {
            
            throw ex;
        }
        
    }

    /**
     * Only raises counters: each new value is written when it is greater than the matching field
     * of lastRowVersionData. The parameter order is stocks, groups, pics, unlike the groups,
     * stocks, pics order of the arrays below. For example, stored (groups 10, stocks 20, pics 5)
     * with new groups 12, stocks 20, pics 7 writes groups and pics and leaves stocks.
     */
    public static void UpdateGroupsStocksPicsLastRowVersion(GroupsStocksPicsData lastRowVersionData, int stocksLastRowVersion, int groupsLastRowVersion, int picsLastRowVersion) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()){
            if(DB != null)
                throw new Exception("UpdateGroupsStocksPicsLastRowVersion() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        // The three arrays are index-aligned: entry i of each refers to the same counter.
        String[] seqNames = new String[]{"SERVER_SYNC_DATA_GROUPS", "SERVER_SYNC_DATA_STOCKS", "SERVER_SYNC_DATA_PICS"};
        int[] lastRowVersions = new int[]{groupsLastRowVersion, stocksLastRowVersion, picsLastRowVersion};
        int[] existingLastRowVersions = new int[]{lastRowVersionData.groupsLastRowVersion, lastRowVersionData.stocksLastRowVersion, lastRowVersionData.picsLastRowVersion};

        for (int i = 0; i < 3; i++) {
            if (lastRowVersions[i] > existingLastRowVersions[i]) {
                boolean recordExists = false;

                // Checks whether the counter row exists, so the next step can choose between
                // UPDATE and INSERT.
                try (Cursor cursor = DB.rawQuery(String.format("SELECT EXISTS (SELECT * FROM SQLITE_SEQUENCE WHERE NAME = '%s' LIMIT 1) AS RECORD_EXISTS", seqNames[i]), null)) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        recordExists = cursor.getInt(cursor.getColumnIndex("RECORD_EXISTS")) == 1;
                        cursor.moveToNext();
                    }

                    String queryStr = recordExists ? String.format("UPDATE SQLITE_SEQUENCE SET seq = '%d' WHERE name = '%s'", lastRowVersions[i], seqNames[i]) :
                            String.format("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('%s', '%d');", seqNames[i], lastRowVersions[i]);

                    // rawQuery only prepares the statement; stepping the cursor with moveToFirst
                    // is what runs the UPDATE or INSERT. The cursor is closed right after.
                    try (Cursor cmdCursor = DB.rawQuery(queryStr, null)) {
                        cmdCursor.moveToFirst();
                    }
                    catch(Exception ex) {
                        throw ex;
                    }

                }
                catch(Exception ex) {
                    throw ex;
                }
                
            }
        }
    }

    /**
     * Writes one STOCKS row per JSON item under parent newPId, all in a single transaction.
     * Numeric fields arrive as strings, go through MethodProxy.checkStringGlobal and are parsed,
     * so a non-numeric value throws and rolls back the whole batch. The image string is stored in
     * pic as its bytes in the default charset.
     */
    public static void UpdateGroupsData(JSONArray Items, int newPId, GroupsStocksPicsData lastRowVersionData) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateGroupsData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int i = 0;int id; int tip;
        String name;
        ContentValues cv;
        int arrLen = Items.length();

        
        if (arrLen == 0) return;

        DB.beginTransaction();
        try {
            for (i = 0; i < arrLen; i++) {
                cv = new ContentValues();
                id = Integer.parseInt(MethodProxy.checkStringGlobal(((JSONObject) Items.get(i)).getString("id")));
                name = MethodProxy.checkStringGlobal(((JSONObject) Items.get(i)).getString("name"));
                tip = Integer.parseInt(MethodProxy.checkStringGlobal(((JSONObject) Items.get(i)).getString("itemType")));
                String FirstLetter = "";

                // Both branches fill the same columns, except that only items with a non-zero tip
                // carry comments. An update of a tip-0 item leaves any stored comments unchanged.
                if (tip == 0) {
                    cv.put("name", name);
                    cv.put("price", Double.parseDouble(MethodProxy.checkStringGlobal(((JSONObject) Items.get(i)).getString("sellPrice"))));
                    cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));

                    cv.put("pic", ((JSONObject) Items.get(i)).getString("image").getBytes());

                    // Upper-cased first character of the name, later grouped by the index
                    // builders; an empty name leaves it empty.
                    if (name.length() > 0)
                        FirstLetter = name.substring(0, 1).toUpperCase();

                } else {
                    cv.put("name", name);
                    cv.put("price", Double.parseDouble(MethodProxy.checkStringGlobal(((JSONObject) Items.get(i)).getString("sellPrice"))));
                    cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));

                    cv.put("pic", ((JSONObject) Items.get(i)).getString("image").getBytes());

                    cv.put("comments", ((JSONObject) Items.get(i)).getString("comments"));

                    if (name.length() > 0)
                        FirstLetter = name.substring(0, 1).toUpperCase();

                }

                // With all three counters at 0, rows are inserted directly. Otherwise the row
                // matched by db_id, tip and newPId is updated, and inserted if none matched.
                // db_id, db_pid, tip and first_letter are put only on the insert path, so an
                // update never changes first_letter even when the name changes.
                if ((lastRowVersionData.groupsLastRowVersion == 0) && (lastRowVersionData.stocksLastRowVersion == 0) && (lastRowVersionData.picsLastRowVersion == 0)) {
                    cv.put("db_id", id);
                    cv.put("db_pid", newPId);
                    cv.put("tip", tip);
                    cv.put("first_letter", FirstLetter);
                    DB.insertOrThrow("Stocks", null, cv);
                } else {
                    int updRows = DB.update("Stocks", cv, String.format("db_id = %d AND tip = %d AND db_pid = %d", id, tip, newPId), null);
                    if (updRows == 0) {
                        cv.put("db_id", id);
                        cv.put("db_pid", newPId);
                        cv.put("tip", tip);
                        cv.put("first_letter", FirstLetter);
                        DB.insertOrThrow("Stocks", null, cv);
                    }
                }
            }

            DB.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DB.endTransaction();
        }
    }

    /**
     * Sets quantity on every STOCKS row whose db_id equals the item's "Id", whatever its tip or
     * parent. Ids not present change nothing, and no row is inserted. An empty array still opens
     * and commits an empty transaction.
     */
    public static void UpdateStockQuantities(JSONArray jsonArray) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateStockQuantities() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        DB.beginTransaction();
        try {

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject stockItem = jsonArray.getJSONObject(i);
                int stockId = stockItem.getInt("Id");
                double stockQuantity = stockItem.getDouble("Quantity");

                ContentValues cv = new ContentValues();
                cv.put("quantity", stockQuantity);

                DB.update("Stocks", cv, String.format("db_id = %d", stockId), null);
            }

            DB.setTransactionSuccessful();
        } catch (Exception ex) {
            // Ending the transaction before setTransactionSuccessful rolls back every update in
            // the batch; the cause is then wrapped in a new Exception.
            DB.endTransaction();
            throw new Exception(ex);
        }

        DB.endTransaction();
    }

    /**
     * Same insert-or-update scheme as UpdateGroupsData, but items arrive as typed JSON values read
     * with getInt, getDouble and getString. Each row also gets stk_type, req_modifier, quantity,
     * location, address, active_touch and stk_tag, with the address taken from the key "adress".
     * Any missing key throws JSONException and rolls back the batch.
     */
    public static void UpdateStockData(List<JSONObject> Items, int startLastRowVersion, int currentLastRowVersion, int picsLastRowVersion) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateStockData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int id;
        int tip;
        int stkType;
        int reqModifier;
        double quantity;
        String location;
        String address;
        String name;
        String cmts;
        int pId;
        ContentValues cv;
        int itmsLen = Items.size();

        if (itmsLen == 0){
            return;
        }

        DB.beginTransaction();
        try {
            for (JSONObject item : Items) {
                cv = new ContentValues();

                id = item.getInt("id");
                name = item.getString("name");
                cmts = item.getString("comments");
                tip = item.getInt("tip");
                pId = item.getInt("pid");
                stkType = item.getInt("stkType");
                reqModifier = item.getInt("reqModifier");
                quantity = item.getDouble("quantity");
                location = item.getString("location");
                address = item.getString("adress");
                int active_touch = item.getInt("active_touch");

                cv.put("name", name);
                cv.put("price", item.getDouble("price"));
                cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));
                cv.put("pic", item.getString("image").getBytes());
                cv.put("stk_type", stkType);
                cv.put("req_modifier", reqModifier);
                cv.put("quantity", quantity);
                cv.put("location", location);
                cv.put("address", address);
                cv.put("active_touch", active_touch);
                cv.put("comments",cmts);
                cv.put("stk_tag", item.getInt("stk_tag"));

                String FirstLetter = "";

                if (name.length() > 0)
                    FirstLetter = name.substring(0, 1).toUpperCase();


                // Insert-only when all three counters passed in are 0, as in (0, 0, 0). A single
                // non-zero value, such as (0, 15, 0), switches to update-then-insert keyed on
                // db_id, tip and pid.
                if ((startLastRowVersion == 0) && (currentLastRowVersion == 0) && (picsLastRowVersion == 0)) {
                    cv.put("db_id", id);
                    cv.put("db_pid", pId);
                    cv.put("tip", tip);
                    cv.put("first_letter", FirstLetter);
                    DB.insertOrThrow("Stocks", null, cv);
                } else {
                    int updRows = DB.update("Stocks", cv, String.format("db_id = %d AND tip = %d AND db_pid = %d", id, tip, pId), null);
                    if (updRows == 0) {
                        cv.put("db_id", id);
                        cv.put("db_pid", pId);
                        cv.put("tip", tip);
                        cv.put("first_letter", FirstLetter);
                        DB.insertOrThrow("Stocks", null, cv);
                    }
                }

            }

            DB.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DB.endTransaction();
        }
    }

    /**
     * True as soon as one of the given group ids has no STOCKS row with tip 0 or 1 that either is
     * the group itself (DB_ID) or sits under it (DB_PID). For example, ids [5, 7], where 5 has
     * three such rows and 7 has none, returns true at 7. An empty list returns false without
     * querying.
     */
    public static boolean needSyncAllData(ArrayList<Integer> groupIds) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("needSyncAllData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int grCnt = groupIds.size();
        long cnt;

        if (grCnt == 0) return false;

        // Compiled once and rebound for each id, so the loop reuses one prepared statement.
        SQLiteStatement stmnt = DB.compileStatement("SELECT COUNT(*) GROUP_STOCKS FROM STOCKS S WHERE ((S.DB_ID = ?) OR (S.DB_PID = ?)) AND (S.TIP IN (0,1))");

        // The reads run inside a transaction that is never marked successful. Since nothing is
        // written, endTransaction in finally only releases it, including on the early return.
        DB.beginTransaction();
        try {for (int i = 0; i < grCnt; i++) {long groupId = groupIds.get(i); stmnt.bindLong(1, groupId); stmnt.bindLong(2, groupId); cnt = stmnt.simpleQueryForLong();if(cnt == 0) return true; } return false; }
        finally { DB.endTransaction();}
    }

    public static boolean isGroupStocksAvailable(int groupId) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("isGroupStocksAvailable() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        // Counts rows with tip 1 whose db_pid is the given group; true when at least one exists.
        try (Cursor stocksCnt = DB.rawQuery(String.format("SELECT COUNT(*) GROUP_STOCKS FROM STOCKS S WHERE (S.DB_PID = %d) AND (S.TIP = 1)", groupId), null)) {
            stocksCnt.moveToFirst();
            return stocksCnt.getInt(stocksCnt.getColumnIndex("GROUP_STOCKS")) > 0;
        }
    }

    /**
     * Deletes the STOCKS rows matching each element's id and tip. No transaction wraps the loop,
     * so each delete commits on its own, and an exception part-way keeps the deletes already done.
     * An empty list deletes nothing.
     */
    public static void DeleteUnusedGStocks(ArrayList<CheckGStockAvailabilityData> checkGStockAvailabilityData) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("DeleteUnusedGStocks() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int cnt = checkGStockAvailabilityData.size();
        

        try {

            for(int i = 0; i < cnt; i++){
                CheckGStockAvailabilityData dataItm = checkGStockAvailabilityData.get(i);

                DB.delete("Stocks", String.format("db_id = %d AND tip = %d", dataItm.getId(), dataItm.getTip()), null);
            }

        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    public static void DeleteGStocksInGroup(int grId) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("DeleteGStocksInGroup() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {
            // With grId 0 the where clause is empty, and SQLiteDatabase.delete treats that like no
            // clause, so every STOCKS row is removed. Any other id removes the rows whose db_pid
            // equals it, of every tip.
            String WhereClause = grId == 0 ? "" : String.format("db_pid = %d", grId);
            DB.delete("Stocks", WhereClause, null);

        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    /**
     * Hands control to GlobalSettings.LoadSettings only when the handle is missing, closed or
     * locked by this thread; it does not assign DB itself.
     */
    public static void checkDBopen(Context context){
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            GlobalSettings.LoadSettings(context);
        }
    }

    /**
     * Builds the letter index for parent PId. offset is the number of tip-0 rows under PId, so
     * positions start after them. Tip-1 rows are then grouped by first_letter in ascending order,
     * and each entry gets its letter, its row count and the position of its first row. For
     * example, 2 tip-0 rows plus letters A with 3 rows and B with 1 give (A,3,2) and (B,1,5).
     */
    public static ArrayList<IndexData> GetStocksIndexData(int PId) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("GetStocksIndexData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        
        int i = 0;int offset = 0;

        String query = String.format("select count(_id) total from stocks where (tip = 0) and (db_pid = %d)",PId);

        Cursor cursor = DB.rawQuery(query, null);
        cursor.moveToFirst();
        offset = cursor.getInt(0);

        // Grouping by first_letter with count(db_id) gives one row per letter; the running sum i
        // then advances by each count.
        cursor = DB.query("Stocks", new String[] { "first_letter", "count(db_id) total" }, String.format("(tip = 1) AND (db_pid = %d)", PId), null, "first_letter", null, "first_letter asc");
        ArrayList<IndexData> Data = new ArrayList<IndexData>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Data.add(new IndexData(cursor.getString(cursor.getColumnIndex("first_letter")),cursor.getInt(cursor.getColumnIndex("total")),offset+i));
                i += cursor.getInt(cursor.getColumnIndex("total"));
                cursor.moveToNext();
            }
        }

        catch (Exception e) {
            throw e;
        }

        finally {
            cursor.close();
        }

        
        return Data;
    }

    /**
     * Returns an open Cursor over CLIENTS sorted by first_letter. An empty SearchString passes an
     * empty selection and null arguments, which lists every client. Otherwise the upper-cased text
     * is wrapped in % and matched with LIKE against the upper-cased name or client_number; "ab"
     * becomes "%AB%". A null SearchString throws from isEmpty().
     */
    public static Cursor getClientsVals(String SearchString) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("getClientsVals() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        String SelectionCriteria = "";
        String[] SelectionArgs = null;

        if(!SearchString.isEmpty()) {
            SelectionCriteria = "(Upper(name) like ?) or (Upper(client_number) like ?)";
            String pattern = "%" + SearchString.toUpperCase() + "%";
            SelectionArgs = new String[] { pattern, pattern };
        }
        return DB.query("CLIENTS", new String[] { "name", "client_number","saldo", "db_id","_id" }, SelectionCriteria, SelectionArgs, null, null, "first_letter asc");
    }


    /**
     * Looks up by the local _id primary key, not the server db_id, so the cursor holds at most one
     * row. It also returns the detail columns that getClientsVals leaves out.
     */
    public static Cursor getClientById(int id) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("getClientsVals() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        String SelectionCriteria = "_id = "+id;


        return DB.query("CLIENTS", new String[] { "name", "client_number","saldo", "db_id","_id","bulstat","vat_no","mol","registration_address","contact_address","works_with_this_sales_rep","is_sales_rep" }, SelectionCriteria, null, null, null, "first_letter asc");
    }

    /**
     * Inserts or updates CLIENTS from typed JSON values in one transaction. With lastRowVersion 0,
     * every item is inserted directly. Otherwise the row whose db_id is the item's id is updated,
     * and inserted if none matched. db_id and first_letter are set only on insert, so a renamed
     * client keeps its old first_letter.
     */
    public static void UpdateClientDataFast(JSONArray Items, int lastRowVersion) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateClientDataFast() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }


        // An empty array returns before any transaction is begun.
        if (Items.length() == 0) return;

        DB.beginTransaction();
        try {

            JSONObject jsonObject;
            for (int i = 0; i < Items.length(); i++) {
                jsonObject = Items.getJSONObject(i);

                ContentValues cv = new ContentValues();
                int id = jsonObject.getInt("id");
                String name = jsonObject.getString("name");
                cv.put("name", name);
                cv.put("saldo", jsonObject.getDouble("sb_money"));
                cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));
                cv.put("client_number", jsonObject.getString("client_number"));
                cv.put("bulstat",jsonObject.getString("sb_firmbulstat"));
                cv.put("vat_no",jsonObject.getString("sb_firmdannumb"));
                cv.put("mol",jsonObject.getString("sb_molname"));
                cv.put("registration_address",jsonObject.getString("sb_firmaddr"));
                cv.put("contact_address",jsonObject.getString("sb_contaddress"));
                cv.put("works_with_this_sales_rep",jsonObject.getInt("linkeddistirb_id"));
                cv.put("is_sales_rep",jsonObject.getInt("distrib"));
                String FirstLetter = "";
                if (name.length() > 0) {
                    FirstLetter = name.substring(0, 1).toUpperCase();
                }

                if (lastRowVersion == 0) {
                    cv.put("db_id", id);
                    cv.put("first_letter", FirstLetter);
                    DB.insertOrThrow("CLIENTS", null, cv);
                } else {
                    int updRows = DB.update("CLIENTS", cv, String.format("db_id = %d", id), null);
                    if (updRows == 0) {
                        cv.put("db_id", id);
                        cv.put("first_letter", FirstLetter);
                        DB.insertOrThrow("CLIENTS", null, cv);
                    }
                }

            }

            DB.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DB.endTransaction();
        }

        
    }

    /**
     * Same scheme as UpdateClientDataFast, except that id, name, sb_money and client_number are
     * read as strings, passed through MethodProxy.checkStringGlobal and parsed, while the detail
     * fields are read directly. A failed parse throws and rolls back the batch.
     */
    public static void UpdateClientData(JSONArray Items, int lastRowVersion) throws Exception{

        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateClientData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int i = 0;int id;
        String name;
        JSONObject jsonObject;
        int arrLen = Items.length();

        



        if (arrLen == 0) return;

        DB.beginTransaction();
        try {
            for (i = 0; i < arrLen; i++) {
                ContentValues cv = new ContentValues();
                jsonObject = (JSONObject) Items.get(i);
                id = Integer.parseInt(MethodProxy.checkStringGlobal(jsonObject.getString("id")));
                name = MethodProxy.checkStringGlobal(jsonObject.getString("name"));

                cv.put("name", name);
                cv.put("saldo", Double.parseDouble(MethodProxy.checkStringGlobal(jsonObject.getString("sb_money"))));
                cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));
                cv.put("client_number", MethodProxy.checkStringGlobal(jsonObject.getString("client_number")));
                cv.put("bulstat",jsonObject.getString("sb_firmbulstat"));
                cv.put("vat_no",jsonObject.getString("sb_firmdannumb"));
                cv.put("mol",jsonObject.getString("sb_molname"));
                cv.put("registration_address",jsonObject.getString("sb_firmaddr"));
                cv.put("contact_address",jsonObject.getString("sb_contaddress"));
                cv.put("works_with_this_sales_rep",jsonObject.getInt("linkeddistirb_id"));
                cv.put("is_sales_rep",jsonObject.getInt("distrib"));

                String FirstLetter = "";
                if (name.length() > 0) {
                    FirstLetter = name.substring(0, 1).toUpperCase();
                }

                if (lastRowVersion == 0) {
                    cv.put("db_id", id);
                    cv.put("first_letter", FirstLetter);
                    DB.insertOrThrow("CLIENTS", null, cv);
                } else {
                    int updRows = DB.update("CLIENTS", cv, String.format("db_id = %d", id), null);
                    if (updRows == 0) {
                        cv.put("db_id", id);
                        cv.put("first_letter", FirstLetter);
                        DB.insertOrThrow("CLIENTS", null, cv);
                    }
                }
            }

            DB.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DB.endTransaction();
        }

        
    }

    /**
     * Removes the CLIENTS rows whose db_id is in the list, one delete per id without a
     * transaction, so a failure keeps the earlier deletes.
     */
    public static void DeleteUnusedClients(ArrayList<Integer> deletedClients) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {


            if(DB != null)
            throw new Exception("DeleteUnusedClients() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }


        

        try {

            for(int i = 0; i < deletedClients.size(); i++){
                DB.delete("Clients", String.format("db_id = %d",deletedClients.get(i)), null);
            }

        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    public static void DeleteBuggyClients() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("DeleteBuggyClients() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {

            // Removes only client rows whose db_id is 0.
            DB.delete("CLIENTS", "db_id = 0", null);
        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    public static void DeleteAllClients() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("DeleteAllClients() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {

            // A null where clause deletes every CLIENTS row.
            DB.delete("CLIENTS", null, null);
        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    /**
     * Same letter index as GetStocksIndexData, over all clients, with offset fixed at 0. For
     * example, A with 2 clients and C with 4 give (A,2,0) and (C,4,2), following the unfiltered
     * first_letter order of getClientsVals.
     */
    public static ArrayList<IndexData> GetClientsIndexData() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("GetClientsIndexData() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int i = 0;int offset = 0;

        Cursor cursor = DB.query("CLIENTS", new String[] { "first_letter", "count(db_id) total" }, null, null, "first_letter", null, "first_letter asc");
        ArrayList<IndexData> Data = new ArrayList<IndexData>();

        
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Data.add(new IndexData(cursor.getString(cursor.getColumnIndex("first_letter")),cursor.getInt(cursor.getColumnIndex("total")),offset+i));
                i += cursor.getInt(cursor.getColumnIndex("total"));
                cursor.moveToNext();
            }
        }

        catch (Exception e) {
            throw e;
        }

        finally {
            cursor.close();
        }

        
        return Data;
    }

    /**
     * Returns the clients counter, or 0 when its row is missing, because the loop body never runs
     * on an empty cursor.
     */
    public static int GetClientsLastRowVersion() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("GetClientsLastRowVersion() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try (Cursor cursor = DB.rawQuery("SELECT SEQ FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_CLIENTS' LIMIT 1", null)) {
            cursor.moveToFirst();
            int result = 0;

            while (!cursor.isAfterLast()) {
                result = cursor.getInt(cursor.getColumnIndex("seq"));
                cursor.moveToNext();
            }

            return result;
        }
        catch(Exception ex) {
            throw ex;
        }
        
    }

    /**
     * Unlike UpdateGroupsStocksPicsLastRowVersion, this writes the value unconditionally, even
     * when it is lower than the stored one. The existence check chooses between UPDATE and INSERT.
     */
    public static void UpdateClientsLastRowVersion(int clientsLastRowVersion) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("UpdateClientsRowVersion() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }


        boolean recordExists = false;
        Cursor cursor = DB.rawQuery("SELECT EXISTS (SELECT * FROM SQLITE_SEQUENCE WHERE NAME = 'SERVER_SYNC_DATA_CLIENTS' LIMIT 1) AS RECORD_EXISTS", null);

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                recordExists = cursor.getInt(cursor.getColumnIndex("RECORD_EXISTS")) == 1;
                cursor.moveToNext();
            }

            String queryStr = recordExists ? String.format("UPDATE SQLITE_SEQUENCE SET seq = '%d' WHERE name = 'SERVER_SYNC_DATA_CLIENTS'", clientsLastRowVersion) :
                    String.format("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES('SERVER_SYNC_DATA_CLIENTS', '%d');", clientsLastRowVersion);

            // moveToFirst on this second cursor is what runs the statement. Reassigning cursor
            // makes the finally close this one.
            cursor = DB.rawQuery(queryStr, null);
            cursor.moveToFirst();

            cursor.getCount();
        }

        catch(Exception e){
            throw e;
        }

        finally{
            cursor.close();
        }

        
    }

    /**
     * Adds one ACTIVE_GROUPS row per group id in one transaction, each tagged with db_id and the
     * current time. It neither removes nor checks existing rows, so repeating an id stores a
     * duplicate. Unlike insertOrThrow, insert returns -1 on a failed row instead of throwing, so
     * that row is skipped and the rest still commit.
     */
    public static void InsActiveGroups(int db_id, ArrayList<Integer> Groups) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("InsActiveGroups() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int i = 0;int len = Groups.size();ContentValues cv;
        if (len == 0) return;

        DB.beginTransaction();
        try {
            for (i = 0; i < len; i++) {
                cv = new ContentValues();
                cv.put("db_id",db_id);
                cv.put("gr_id",Groups.get(i));
                cv.put("last_modifyed", GlobalSettings.DATE_FORMAT.format(Calendar.getInstance().getTime()));


                DB.insert("ACTIVE_GROUPS", null, cv);
            }

            DB.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DB.endTransaction();
        }

        
    }

    /**
     * Counts stored ACTIVE_GROUPS rows whose gr_id is in the list and compares that with the list
     * size. Stored ids outside the list do not change the count. Duplicate rows, or duplicate ids
     * in the list, can make the two numbers differ. An empty list returns false.
     */
    public static boolean isSameActiveGroups(ArrayList<Integer> groups) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("isSameActiveGroups() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        int grCnt = groups.size();
        

        if (grCnt == 0) return false;

        StringBuilder Rb = new StringBuilder();
        // The leading -1 keeps the IN list from ever being empty; [3, 8] becomes "-1,3,8".
        Rb.append("-1");
        for(int i = 0; i < grCnt; i++){
            Rb.append(",").append(groups.get(i).toString());
        }

        try (Cursor cursor = DB.rawQuery(String.format("SELECT COUNT(*) ACTIVE_GROUPS_COUNT FROM ACTIVE_GROUPS AS AG WHERE (AG.GR_ID IN (%s))", Rb.toString()), null)){
            cursor.moveToFirst();
            int activeGroupsCnt = cursor.getInt(cursor.getColumnIndex("ACTIVE_GROUPS_COUNT"));
            return activeGroupsCnt == grCnt;
        }
        catch(Exception e){
            throw e;
        }
    }

    public static void DeleteAllActiveGroups() throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("DeleteAllActiveGroups() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {

            // Removes every ACTIVE_GROUPS row.
            DB.delete("ACTIVE_GROUPS", null, null);
        }

        catch(Exception ex){
            throw ex;
        }

        
    }

    public static ArrayList<String> getNotes() throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("getNotes() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        // A DELETED value of null counts as not deleted. addNote never sets that column, so notes
        // added through it are always returned.
        String query = "SELECT NOTE FROM NOTES WHERE (DELETED = 0) OR (DELETED IS NULL)";
        Cursor cursor = DB.rawQuery(query,null);
        ArrayList<String> result = new ArrayList<>();

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result.add(cursor.getString(cursor.getColumnIndex("NOTE")));
                cursor.moveToNext();
            }
        }
        catch(Exception e){
            throw e;
        }
        finally{
            cursor.close();
        }

        
        return result;
    }

    public static void addNote(String note) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("addNote() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        // Skips the insert when a note equal to it apart from letter case already exists,
        // comparing Upper(note) in SQL with the upper-cased Java text.
        String SelectionCriteria = "(Upper(note) = ?)";

        try(Cursor cursor = DB.query("Notes", new String[] { "note" }, SelectionCriteria, new String[] { note.toUpperCase() }, null, null, null)) {
            if (cursor.getCount() > 0) return;

            ContentValues cv = new ContentValues();
            cv.put("note", note);
            DB.insertOrThrow("Notes", null, cv);
        }
    }

    /**
     * Stores one scan against a protocol and stock and returns the new _ID; insertOrThrow throws
     * on failure rather than returning -1. Lower-case column names match the upper-case schema
     * because SQLite ignores case in names.
     */
    public static long addOrderProtocolScannedItem(long protocolId, int stkId, String barcode, double quantity) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("addOrderProtocolScannedItem() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {
            ContentValues cv = new ContentValues();
            cv.put("protocol_id", protocolId);
            cv.put("stk_id", stkId);
            cv.put("barcode", barcode);
            cv.put("quantity", quantity);
            return DB.insertOrThrow("ORDER_PROTOCOL_SCANNED_ITEMS", null, cv);
        }

        catch(Exception e){
            throw e;
        }

        
    }

    /**
     * Overload that takes the stock id and scanned barcode from stockData.
     */
    public static void addOrderProtocolScannedItem(long protocolId, protocol_stock_data stockData, double quantity) throws Exception {
        addOrderProtocolScannedItem(protocolId, stockData.getStkId(), stockData.getScannedBarcode(), quantity);
    }

    /**
     * Lists the scans for one protocol and stock in _ID order, which under AUTOINCREMENT is the
     * order they were added. The ids are bound as strings, and SQLite converts them to numbers
     * when comparing with the INTEGER columns.
     */
    public static ArrayList<DeliveryScannedItem> getOrderProtocolScannedItems(int protocolId, int stkId) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("getOrderProtocolScannedItems() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        String query = "SELECT _ID, BARCODE, QUANTITY \n" + "FROM ORDER_PROTOCOL_SCANNED_ITEMS\n" + "WHERE PROTOCOL_ID = ? AND STK_ID = ?\n" + "ORDER BY _ID ASC";
        Cursor cursor = DB.rawQuery(query, new String[]{String.valueOf(protocolId), String.valueOf(stkId)});
        ArrayList<DeliveryScannedItem> result = new ArrayList<>();

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                result.add(new DeliveryScannedItem(
                        cursor.getInt(cursor.getColumnIndex("_ID")),
                        cursor.getString(cursor.getColumnIndex("BARCODE")),
                        cursor.getDouble(cursor.getColumnIndex("QUANTITY"))
                ));
                cursor.moveToNext();
            }
        }

        catch(Exception e){
            throw e;
        }

        finally{
            cursor.close();
        }

        
        return result;
    }

    /**
     * Deletes a single scan by its _ID.
     */
    public static void deleteOrderProtocolScannedItem(long scannedItemId) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("deleteOrderProtocolScannedItem() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {
            DB.delete("ORDER_PROTOCOL_SCANNED_ITEMS", String.format("_id = %d", scannedItemId), null);
        }

        catch(Exception e){
            throw e;
        }

        
    }

    /**
     * Deletes every scan of one stock within a protocol.
     */
    public static void deleteOrderProtocolScannedItem(long protocolId, int stkId) throws Exception{
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("deleteOrderProtocolScannedItem() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {
            DB.delete("ORDER_PROTOCOL_SCANNED_ITEMS", String.format("protocol_id = %d and stk_id = %d", protocolId, stkId), null);
        }

        catch(Exception e){
            throw e;
        }

        
    }

    /**
     * Deletes all scans recorded for the protocol.
     */
    public static void deleteOrderProtocolScannedItems(long protocolId) throws Exception {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            if(DB != null)
                throw new Exception("deleteOrderProtocolScannedItems() - Database is not ready");

            DB = new LocalDatabase(GlobalSettings.ysApp.getBaseContext()).getWritableDatabase();
        }

        


        try {
            DB.delete("ORDER_PROTOCOL_SCANNED_ITEMS", String.format("protocol_id = %d", protocolId), null);
        }

        catch(Exception e){
            throw e;
        }

        
    }

    /**
     * Reports the schema version stored in the open file, which equals DB_VERSION after a
     * successful open, or 0 when the handle is not ready. Unlike the lazy-open helpers, it never
     * opens the database.
     */
    public synchronized static int getDBVersion() {
        if((DB == null) || DB.isDbLockedByCurrentThread() || !DB.isOpen()) {
            return 0;
        }

        return DB.getVersion();
    }

    /**
     * Pairs a schema object's name with the SQL that creates it; createSqlData runs each query.
     */
    static class DbItem{
        private final String name;
        private final String query;
        DbItem(String name, String query){
            this.name = name;
            this.query = query;
        }

        public String getName(){

            return name;
        }

        String getQuery(){

            return query;
        }
    }

}
