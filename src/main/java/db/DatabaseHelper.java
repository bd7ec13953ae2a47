package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

// Opens the app database that the content provider reads and writes.
public final class DatabaseHelper {
    private static final String DATABASE_NAME = "redoshi.db";

    // The app itself also writes this database, so only missing tables are created.
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, balance REAL)",
        "CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER)",
        "CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, amount REAL, date INTEGER, note TEXT, "
                + "type INTEGER, category_id INTEGER, account_id INTEGER, is_auto_tracked INTEGER, sms_id TEXT)",
        "CREATE TABLE IF NOT EXISTS budgets (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, amount REAL, period TEXT, icon TEXT, color TEXT)",
        "CREATE TABLE IF NOT EXISTS budget_categories (budget_id INTEGER, category_id INTEGER)"
    };

    private DatabaseHelper() {}

    // Returns a writable database in the app's databases folder, or null when it can't be opened.
    // Each caller closes what it gets.
    public static SQLiteDatabase openDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for (String table : TABLES) db.execSQL(table);
            return db;
        } catch (SQLiteException e) {
            if (db != null) db.close();
            return null;
        }
    }
}
