/*
 * Shares one writable SQLiteDatabase among callers by counting opens. The first openDatabase gets
 * it from the helper stored by initialize, later calls reuse it, and closeDatabase closes it when
 * the last holder releases. initialize must run before getInstance, which otherwise throws.
 */
package ca.gc.dfatd.travel.android.utils.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;
    private static DatabaseManager instance;
    private static TravelDatabaseHelper helper;

    /**
     * Only the first call stores a helper; later calls, even with a different helper, leave the
     * existing one in place.
     */
    public static synchronized void initialize(TravelDatabaseHelper helper) {
        if(instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper  = helper;
        }
    } 
    
    public static synchronized DatabaseManager getInstance() {
        if(instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initialize(..) method first.");
        }

        return instance;
    }

    public final synchronized SQLiteDatabase openDatabase() {
        if(openCount.get() == 0) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        // Counted only once opened, so an open that throws is tried again by the next opener.
        openCount.incrementAndGet();
        return database;
    }

    /**
     * Each call pairs with one earlier openDatabase; after two opens, the first close leaves the
     * database open and the second closes it.
     */
    public final synchronized void closeDatabase() {
        if(openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }
}
