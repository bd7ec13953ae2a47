/*
 * Seeds the app database directly, or the inbox through its own provider, then drives the app's
 * provider only through the ContentResolver and checks what its queries, inserts and sync_sms call
 * return and store. The helpers open the database per statement and read tables back directly, so
 * assertions compare the provider's output with the rows beneath it. Robolectric's shadows capture
 * the change notifications and broadcasts that writes send. Ids such as 1 and 2 rely on each test
 * starting with an empty database.
 */
package com.velvoro.redoshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import sms.SmsInboxProvider;

// Each test goes through the ContentResolver to the provider that Robolectric starts from the manifest.
@RunWith(RobolectricTestRunner.class)
public class RedoshiContentProviderTest {
    private static final String BASE = "content://com.sampledev.redoshi.provider/";
    private static final double DELTA = 1e-9;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Seconds, the unit the transactions table stores; some tests store nowS * 1000 to check that
     * millisecond dates are read too.
     */
    private final long nowS = System.currentTimeMillis() / 1000;

    /**
     * Writes straight to the file the provider opens, so it sends no notification or broadcast;
     * the database is closed after each statement.
     */
    private void sql(String sql, Object... args) {
        SQLiteDatabase db = DatabaseHelper.openDatabase(app);
        db.execSQL(sql, args);
        db.close();
    }

    private void transaction(double amount, long date, String note, int type, int categoryId, int accountId) {
        sql("INSERT INTO transactions (amount, date, note, type, category_id, account_id) VALUES (?, ?, ?, ?, ?, ?)",
                amount, date, note, type, categoryId, accountId);
    }

    // Reads every row of the cursor as strings, then closes it.
    private static List<ContentValues> rows(Cursor c) {
        List<ContentValues> rows = new ArrayList<>();
        try (c) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private List<ContentValues> query(String path) {
        return rows(resolver.query(Uri.parse(BASE + path), null, null, null, null));
    }

    /**
     * Reads what the provider actually stored rather than what it reports; finally closes the
     * database even when the query throws.
     */
    private List<ContentValues> table(String sql) {
        SQLiteDatabase db = DatabaseHelper.openDatabase(app);
        try {
            return rows(db.rawQuery(sql, null));
        } finally {
            db.close();
        }
    }

    /**
     * Robolectric's shadow collects every notifyChange URI on this resolver over the whole test.
     */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) uris.add(n.uri);
        return uris;
    }

    /**
     * Budgets is not among the URIs checked.
     */
    private void assertNotifiedAll() {
        for (String path : new String[]{"summary", "accounts", "transactions"}) {
            assertTrue(path, notified().contains(Uri.parse(BASE + path)));
        }
    }

    /**
     * The inbox provider must already be built under the authority sms; date is in milliseconds.
     */
    private Uri sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        return resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /**
     * The sync runs through call on the base URI, and the returned Bundle holds how many
     * transactions it recorded.
     */
    private int syncSms() {
        return resolver.call(Uri.parse(BASE), "sync_sms", null, null).getInt("synced_count");
    }

    /**
     * Net balance sums all balances, 100 + 50.5 = 150.5. Only this month counts, in seconds or
     * milliseconds: income is 200 without the 80 from 40 days back, expenses 30 + 5 = 35 without
     * the 70, and type 2 is in neither. The limit sums budget amounts, 500 + 300 = 800; with no
     * budget links, spent equals the month's expenses. Currency and the auto-track flag come from
     * the Flutter preferences.
     */
    @Test public void summaryTotalsBalancesThisMonthAndBudgets() {
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?), (?, ?)", "Main", 100.0, "Cash", 50.5);
        transaction(30, nowS, "", 0, 1, 1);
        transaction(200, nowS, "", 1, 1, 1);
        transaction(999, nowS, "", 2, 1, 1);
        transaction(70, nowS - 40 * 24 * 3600, "", 0, 1, 1);
        transaction(5, nowS * 1000, "", 0, 1, 1);
        transaction(80, (nowS - 40 * 24 * 3600) * 1000, "", 1, 1, 1);
        sql("INSERT INTO budgets (name, amount) VALUES (?, ?), (?, ?)", "Food", 500.0, "Fun", 300.0);
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.currency_symbol", "₹").putBoolean("flutter.sync_on_app_resume_enabled", true).commit();

        List<ContentValues> rows = query("summary");
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals(150.5, row.getAsDouble("net_balance"), DELTA);
        assertEquals(200, row.getAsDouble("total_income"), DELTA);
        assertEquals(35, row.getAsDouble("total_expenses"), DELTA);
        assertEquals(800, row.getAsDouble("monthly_budget_limit"), DELTA);
        assertEquals(35, row.getAsDouble("monthly_budget_spent"), DELTA);
        assertEquals("₹", row.getAsString("currency"));
        assertEquals(1, (int) row.getAsInteger("sms_auto_track_enabled"));
    }

    /**
     * A name containing savings in any case makes a savings account and any other a checking one,
     * each with its own colour; with no currency preference, currency is $.
     */
    @Test public void accountsAreTypedAndColouredByName() {
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?), (?, ?)", "My SAVings Jar", 10.0, "Wallet", 20.0);

        List<ContentValues> rows = query("accounts");
        assertEquals(2, rows.size());
        assertEquals("savings", rows.get(0).getAsString("type"));
        assertEquals("#34D399", rows.get(0).getAsString("color"));
        assertEquals("Wallet", rows.get(1).getAsString("name"));
        assertEquals("checking", rows.get(1).getAsString("type"));
        assertEquals("#38BDF8", rows.get(1).getAsString("color"));
        assertEquals(20, rows.get(1).getAsDouble("balance"), DELTA);
        assertEquals("$", rows.get(1).getAsString("currency"));
    }

    /**
     * 62 rows are stored and the newest 60 return, newest first; row 59 is the old row with i =
     * 57, so i = 58 and the ten-day-old row are cut.
     */
    @Test public void transactionsAreTheLatestSixtyWithNamesTitlesAndMilliseconds() {
        sql("INSERT INTO categories (name, type) VALUES (?, ?)", "Food", 0);
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?)", "Main", 0.0);
        for (int i = 0; i < 59; i++) transaction(1, nowS - 3600 - i, "old", 0, 1, 1);
        transaction(12.5, nowS, "", 0, 1, 1);
        // Stored in milliseconds, and sorted by time among the dates stored in seconds.
        transaction(99, (nowS - 60) * 1000, "Pay", 1, 7, 7);
        transaction(5, (nowS - 10 * 24 * 3600) * 1000, "Too old", 0, 1, 1);

        List<ContentValues> rows = query("transactions");
        assertEquals(60, rows.size());
        assertEquals((nowS - 3600 - 57) * 1000, (long) rows.get(59).getAsLong("timestamp"));
        ContentValues inSeconds = rows.get(0);
        assertEquals(nowS * 1000, (long) inSeconds.getAsLong("timestamp"));
        // An empty note makes the category name the title.
        assertEquals("Food", inSeconds.getAsString("title"));
        assertEquals("expense", inSeconds.getAsString("type"));
        assertEquals("Main", inSeconds.getAsString("account_name"));
        ContentValues inMilliseconds = rows.get(1);
        assertEquals((nowS - 60) * 1000, (long) inMilliseconds.getAsLong("timestamp"));
        assertEquals("Pay", inMilliseconds.getAsString("title"));
        assertEquals("income", inMilliseconds.getAsString("type"));
        // Category 7 and account 7 don't exist, yet the row still returns, with the names General
        // and Default Account.
        assertEquals("General", inMilliseconds.getAsString("category"));
        assertEquals("Default Account", inMilliseconds.getAsString("account_name"));
    }

    /**
     * Spent counts only expenses in the budget's linked categories: the 40 counts, while the 100
     * income and the 25 in category 2 don't. An unlinked budget spends 0, and a null period and
     * colour take the defaults checked below.
     */
    @Test public void budgetsSumOnlyExpensesOfTheirOwnCategories() {
        sql("INSERT INTO budgets (name, amount, period, icon, color) VALUES (?, ?, ?, ?, ?)", "Food", 500.0, "weekly", "restaurant", "#F59E0B");
        sql("INSERT INTO budgets (name, amount) VALUES (?, ?)", "Empty", 100.0);
        sql("INSERT INTO budget_categories (budget_id, category_id) VALUES (?, ?)", 1, 1);
        transaction(40, nowS, "", 0, 1, 1);
        transaction(100, nowS, "", 1, 1, 1);
        transaction(25, nowS, "", 0, 2, 1);

        List<ContentValues> rows = query("budgets");
        assertEquals(2, rows.size());
        assertEquals(500, rows.get(0).getAsDouble("allocated"), DELTA);
        assertEquals(40, rows.get(0).getAsDouble("spent"), DELTA);
        assertEquals("weekly", rows.get(0).getAsString("period"));
        assertEquals(0, rows.get(1).getAsDouble("spent"), DELTA);
        assertEquals("monthly", rows.get(1).getAsString("period"));
        assertEquals("#818CF8", rows.get(1).getAsString("color"));
    }

    /**
     * With no category or account given, both ids become 1 and the expense takes Main from 100 to
     * 80. The millisecond timestamp is stored as seconds, so 1_700_000_123_456 becomes
     * 1_700_000_123.
     */
    @Test public void insertStoresMovesBalanceNotifiesAndBroadcasts() {
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?)", "Main", 100.0);
        sql("INSERT INTO categories (name, type) VALUES (?, ?)", "Food", 0);
        ContentValues values = new ContentValues();
        values.put("amount", 20.0);
        values.put("type", 0);
        values.put("title", "Lunch");
        values.put("timestamp", 1_700_000_123_456L);

        assertEquals(Uri.parse(BASE + "transactions/1"), resolver.insert(Uri.parse(BASE + "transactions"), values));
        ContentValues stored = table("SELECT * FROM transactions").get(0);
        assertEquals(1_700_000_123L, (long) stored.getAsLong("date"));
        assertEquals("Lunch", stored.getAsString("note"));
        assertEquals(1, (int) stored.getAsInteger("category_id"));
        assertEquals(1, (int) stored.getAsInteger("account_id"));
        assertEquals(80, table("SELECT balance FROM accounts").get(0).getAsDouble("balance"), DELTA);
        assertNotifiedAll();
        // The broadcast is limited to the app's package and carries the new row id as a string.
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.sampledev.redoshi.TRANSACTION_ADDED", intent.getAction());
        assertEquals("com.sampledev.redoshi", intent.getPackage());
        assertEquals("1", intent.getStringExtra("id"));
    }

    /**
     * Names match in any case: Income gives type 1, salary gives Salary's id 2, savings gives
     * account 2, and the income takes its balance from 1000 to 1500.
     */
    @Test public void insertReadsIncomeAndNamesAndOnlyAcceptsTransactions() {
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?), (?, ?)", "Main", 100.0, "Savings", 1000.0);
        sql("INSERT INTO categories (name, type) VALUES (?, ?), (?, ?)", "Food", 0, "Salary", 1);
        ContentValues values = new ContentValues();
        values.put("amount", 500.0);
        values.put("type", "Income");
        values.put("category", "salary");
        values.put("account", "savings");

        // Only the transactions URI takes inserts; budgets returns null and stores nothing, as the
        // single row below confirms.
        assertNull(resolver.insert(Uri.parse(BASE + "budgets"), values));
        resolver.insert(Uri.parse(BASE + "transactions"), values);
        ContentValues stored = table("SELECT type, category_id, account_id FROM transactions").get(0);
        assertEquals(1, (int) stored.getAsInteger("type"));
        assertEquals(2, (int) stored.getAsInteger("category_id"));
        assertEquals(2, (int) stored.getAsInteger("account_id"));
        assertEquals(1500, table("SELECT balance FROM accounts WHERE id = 2").get(0).getAsDouble("balance"), DELTA);
        assertEquals(1, table("SELECT id FROM transactions").size());

        // Dropping a column the insert writes makes it fail with null, and the balance stays 1500,
        // so no balance moves without its row.
        sql("ALTER TABLE transactions DROP COLUMN is_auto_tracked");
        assertNull(resolver.insert(Uri.parse(BASE + "transactions"), values));
        assertEquals(1500, table("SELECT balance FROM accounts WHERE id = 2").get(0).getAsDouble("balance"), DELTA);
    }

    /**
     * The debit's comma is dropped, 1,250.50 giving 1250.5, and it becomes an expense under Food;
     * the credit becomes income under Salary. The balance ends at 1000 − 1250.5 + 800 = 549.5.
     */
    @Test public void syncSmsRecordsNewBankMessagesOnce() {
        Robolectric.buildContentProvider(SmsInboxProvider.class).create("sms");
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?)", "Main", 1000.0);
        sql("INSERT INTO categories (name, type) VALUES (?, ?), (?, ?)", "Food", 0, "Salary", 1);
        long now = System.currentTimeMillis();
        sms("BANK", "INR 1,250.50 debited from your account", now - 60_000);
        sms("BANK", "Rs. 800 credited to your account", now - 30_000);

        assertEquals(2, syncSms());
        List<ContentValues> stored = table("SELECT amount, date, type, category_id, is_auto_tracked, sms_id FROM transactions ORDER BY id");
        assertEquals(1250.5, stored.get(0).getAsDouble("amount"), DELTA);
        assertEquals(0, (int) stored.get(0).getAsInteger("type"));
        assertEquals(1, (int) stored.get(0).getAsInteger("category_id"));
        assertEquals((now - 60_000) / 1000, (long) stored.get(0).getAsLong("date"));
        // The SMS id is built from the sender and ends in 1, the first inbox row's id.
        assertEquals("SMS_BANK_1", stored.get(0).getAsString("sms_id"));
        assertEquals(1, (int) stored.get(1).getAsInteger("type"));
        assertEquals(2, (int) stored.get(1).getAsInteger("category_id"));
        assertEquals(549.5, table("SELECT balance FROM accounts").get(0).getAsDouble("balance"), DELTA);
        assertNotifiedAll();
        // The saved scan time is the newest message's date, and a second sync finds nothing new.
        assertEquals(now - 30_000, app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getLong("flutter.last_sms_scanned_time", 0));
        assertEquals(0, syncSms());
    }

    @Test public void syncSmsSkipsDeclinedUnpricedOldAndRecordedMessages() {
        Robolectric.buildContentProvider(SmsInboxProvider.class).create("sms");
        sql("INSERT INTO accounts (name, balance) VALUES (?, ?)", "Main", 0.0);
        long now = System.currentTimeMillis();
        sms("BANK", "Txn of Rs 100 declined", now - 5000);
        sms("BANK", "OTP 4321 for your transaction", now - 4000);
        sms("BANK", "Rs 20 off on your next pizza", now - 3000);
        sms("BANK", "Rs 50 debited from your account", now - 8 * 24 * 3600 * 1000L);
        sms("BANK", "Rs 300 credited to your account, txn ref 9", now - 1000);

        // Of five messages only the credit is recorded; the declined one, the OTP, the offer and
        // the eight-day-old debit are all skipped.
        assertEquals(1, syncSms());
        assertEquals(1, (int) table("SELECT type FROM transactions").get(0).getAsInteger("type"));
        assertEquals(300, table("SELECT balance FROM accounts").get(0).getAsDouble("balance"), DELTA);
        // Clearing the preferences drops the last scan time, yet nothing is recorded: the credit
        // already stored is not added twice, and the eight-day-old debit stays out of range.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(0, syncSms());
    }

    /**
     * Unknown paths get a null type and a null cursor; update and delete change nothing and report
     * 0 rows.
     */
    @Test public void typesNameEachUriAndWritesOtherThanInsertChangeNothing() {
        assertEquals("vnd.android.cursor.item/vnd.com.sampledev.redoshi.summary", resolver.getType(Uri.parse(BASE + "summary")));
        assertEquals("vnd.android.cursor.dir/vnd.com.sampledev.redoshi.accounts", resolver.getType(Uri.parse(BASE + "accounts")));
        assertEquals("vnd.android.cursor.dir/vnd.com.sampledev.redoshi.transactions", resolver.getType(Uri.parse(BASE + "transactions")));
        assertEquals("vnd.android.cursor.dir/vnd.com.sampledev.redoshi.budgets", resolver.getType(Uri.parse(BASE + "budgets")));
        assertNull(resolver.getType(Uri.parse(BASE + "unknown")));
        assertNull(resolver.query(Uri.parse(BASE + "unknown"), null, null, null, null));
        assertEquals(0, resolver.update(Uri.parse(BASE + "transactions"), new ContentValues(), null, null));
        assertEquals(0, resolver.delete(Uri.parse(BASE + "transactions"), null, null));
    }
}
