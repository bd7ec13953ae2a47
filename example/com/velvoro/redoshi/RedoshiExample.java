/*
 * Seeds the app database directly, adds two transactions and two inbox messages through the
 * resolver, runs an SMS sync, then prints the MIME type and every row of four URIs. The database
 * must be seeded first, because the inserts look up categories and accounts and move account
 * balances.
 */
package com.velvoro.redoshi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sms.SmsInboxProvider;

// Another app's part: it uses the provider that Robolectric starts from the manifest, through a
// ContentResolver, and prints what each job returns. Run alone, as the README says.
@RunWith(RobolectricTestRunner.class)
public class RedoshiExample {
    private static final String BASE = "content://com.sampledev.redoshi.provider/";

    @Test public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        // What the app itself keeps: accounts, categories and a budget on the food category.
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        // On a fresh database these rows get ids 1 and 2, which the budget link and the salary's
        // category_id of 2 rely on.
        db.execSQL("INSERT INTO accounts (name, balance) VALUES (?, ?), (?, ?)", new Object[]{"Main Bank", 5000.0, "Savings", 20000.0});
        db.execSQL("INSERT INTO categories (name, type) VALUES (?, ?), (?, ?)", new Object[]{"Food", 0, "Salary", 1});
        db.execSQL("INSERT INTO budgets (name, amount, period, icon, color) VALUES (?, ?, ?, ?, ?)", new Object[]{"Eating out", 3000.0, "monthly", "restaurant", "#F59E0B"});
        db.execSQL("INSERT INTO budget_categories (budget_id, category_id) VALUES (?, ?)", new Object[]{1, 1});
        db.close();

        // Type and category are given as names, matched in any case; with no account named, the
        // tests show the row going to account 1, taking Main Bank from 5000 to 4750.
        ContentValues lunch = new ContentValues();
        lunch.put("amount", 250.0);
        lunch.put("type", "expense");
        lunch.put("category", "Food");
        lunch.put("title", "Lunch");
        System.out.println("insert: " + resolver.insert(Uri.parse(BASE + "transactions"), lunch));
        // Here type and category come as ids and the account by name, so Savings goes from 20000
        // to 60000.
        ContentValues salary = new ContentValues();
        salary.put("amount", 40000.0);
        salary.put("type", 1);
        salary.put("category_id", 2);
        salary.put("account", "Savings");
        System.out.println("insert: " + resolver.insert(Uri.parse(BASE + "transactions"), salary));

        // Two bank messages arrive in the phone's inbox, then the caller asks for a sync.
        Robolectric.buildContentProvider(SmsInboxProvider.class).create("sms");
        // Message dates are milliseconds under a minute old, inside the scan window; the sync
        // stores them as seconds.
        long now = System.currentTimeMillis();
        ContentValues debit = new ContentValues();
        debit.put("address", "HDFCBK");
        debit.put("body", "INR 1,250.50 debited from your account");
        debit.put("date", now - 60000);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, debit);
        ContentValues credit = new ContentValues();
        credit.put("address", "SBIINB");
        credit.put("body", "Rs. 800 credited to your account");
        credit.put("date", now - 30000);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, credit);
        // Should print 2, with the debit recorded as a 1250.50 expense and the credit as an 800
        // income.
        System.out.println("sync_sms: synced_count=" + resolver.call(Uri.parse(BASE), "sync_sms", null, null).getInt("synced_count"));

        for (String path : new String[]{"summary", "accounts", "transactions", "budgets"}) {
            Uri uri = Uri.parse(BASE + path);
            System.out.println(path + " (" + resolver.getType(uri) + "):");
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                System.out.print(DatabaseUtils.dumpCursorToString(cursor));
            }
        }
    }
}
