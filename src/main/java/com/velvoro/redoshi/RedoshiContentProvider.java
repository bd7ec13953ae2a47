/*
 * Serves the app's SQLite finance data as in-memory MatrixCursor rows for four fixed URIs, accepts
 * new transactions through insert, and imports banking SMS through call("sync_sms"). Each entry
 * point opens its own database through DatabaseHelper and closes it in a finally block, so the
 * static builders getSummary, getTransactions, getAccounts and getBudgets expect an already open
 * database and do not close it. Transaction dates may be stored in seconds or in milliseconds:
 * readers normalize them with MIN_MILLISECOND_DATE, and both writers store seconds. The
 * FlutterSharedPreferences file supplies the currency symbol, the sync flag and the SMS scan
 * watermark. After a successful insert, each writer adjusts the account balance and notifies
 * observers.
 */
package com.velvoro.redoshi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import db.DatabaseHelper;

import java.util.Calendar;
import java.util.Locale;

import m1.SmsAmount;

// Content provider exposing summary, accounts, transactions, and budgets.
public final class RedoshiContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.sampledev.redoshi.provider";
    /**
     * Maps the four paths under AUTHORITY to their codes. Any other URI yields
     * UriMatcher.NO_MATCH, which falls to the default branch in query and getType.
     */
    public static final UriMatcher uriMatcher;
    /**
     * The codes only need to be distinct from each other and from NO_MATCH, because the switch
     * statements in query and getType dispatch on them.
     */
    private static final int BUDGETS = 4;
    private static final int ACCOUNTS = 2;
    private static final int SUMMARY = 1;
    private static final int TRANSACTIONS = 3;
    // Stored dates below this are in seconds, the rest in milliseconds.
    private static final long MIN_MILLISECOND_DATE = 10000000000L;

    static {
        // With NO_MATCH as the root code, the bare authority URI without a path matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "summary", SUMMARY);
        uriMatcher.addURI(AUTHORITY, "accounts", ACCOUNTS);
        uriMatcher.addURI(AUTHORITY, "transactions", TRANSACTIONS);
        uriMatcher.addURI(AUTHORITY, "budgets", BUDGETS);
    }

    // Opens the app database and serves the matched table as a cursor.
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getContext is null when the provider is not attached to a context, and that case returns
        // no cursor.
        Context context = getContext();
        if (context == null) return null;

        // A fresh database is opened for every query. Each builder fills its MatrixCursor in
        // memory before returning, so the cursor stays readable after the finally block closes the
        // database.
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        if (db == null) return null;

        try {
            // The projection, selection, selectionArgs and sortOrder arguments are not used. Each
            // branch returns its own fixed column set and row order.
            switch (uriMatcher.match(uri)) {
                case SUMMARY:
                    return getSummary(context, db);
                case ACCOUNTS:
                    return getAccounts(context, db);
                case TRANSACTIONS:
                    return getTransactions(context, db);
                case BUDGETS:
                    return getBudgets(context, db);
                default:
                    return null;
            }
        } finally {
            // This runs after the builder's return value has been computed, so the cursor is
            // complete before the database closes.
            db.close();
        }
    }

    // Sums live account balances and calculates displayed budget spend directly in the provider.
    public static MatrixCursor getSummary(Context context, SQLiteDatabase db) {
        // The order of these names must match the value order in the addRow call below, because
        // MatrixCursor pairs them by position.
        String[] cols = {
            "net_balance", "total_income", "total_expenses", "monthly_budget_limit", "monthly_budget_spent", "currency", "sms_auto_track_enabled", "last_sync"
        };
        MatrixCursor cursor = new MatrixCursor(cols);

        // 1. Sum of all balances
        double netBalance = 0;
        // SUM over an empty table returns one row holding NULL. The isNull check keeps netBalance
        // at 0 in that case, and the catch keeps 0 if the query fails.
        try (Cursor c = db.rawQuery("SELECT SUM(balance) FROM accounts", null)) {
            if (c.moveToFirst() && !c.isNull(0)) netBalance = c.getDouble(0);
        } catch (Exception ignored) {}

        // 2. Monthly transaction summary
        double monthlyIncome = 0;
        double monthlyExpenses = 0;
        // Calendar.getInstance uses the default time zone, so the month start is local midnight on
        // the 1st.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startOfMonthMs = cal.getTimeInMillis();
        // For example, a month start of 1,700,000,000,000 ms gives startOfMonthS of 1,700,000,000.
        long startOfMonthS = startOfMonthMs / 1000;

        // Binds the month start both in seconds and in milliseconds, because rows may store dates in
        // either unit, told apart by MIN_MILLISECOND_DATE.
        String txQuery = "SELECT type, SUM(amount) FROM transactions WHERE ((date >= ? AND date < ?) OR date >= ?) GROUP BY type";
        // A seconds-based row counts when date is between startOfMonthS and 10,000,000,000. A
        // millisecond row counts when it is at least startOfMonthMs. For example, 1,700,000,500
        // passes the first branch, and 1,700,000,500,000 fails it but passes the second. Neither
        // branch has an upper bound.
        try (Cursor c = db.rawQuery(txQuery, new String[]{String.valueOf(startOfMonthS), String.valueOf(MIN_MILLISECOND_DATE), String.valueOf(startOfMonthMs)})) {
            while (c.moveToNext()) {
                int type = c.getInt(0);
                double sum = c.getDouble(1);
                // GROUP BY yields at most one row per type. Type 0 is expense, 1 is income, and
                // any other type is ignored.
                if (type == 0) monthlyExpenses = sum;
                else if (type == 1) monthlyIncome = sum;
            }
        } catch (Exception ignored) {}

        // 3. Budget limit summary
        double monthlyBudgetLimit = 0;
        double monthlyBudgetSpent = 0;
        try {
            // This adds up every budget's amount regardless of its period column.
            try (Cursor c = db.rawQuery("SELECT SUM(amount) FROM budgets", null)) {
                if (c.moveToFirst() && !c.isNull(0)) monthlyBudgetLimit = c.getDouble(0);
            }
            monthlyBudgetSpent = monthlyExpenses; // Monthly expenses, only once the budget query succeeded
        } catch (Exception ignored) {}

        String currency = getCurrencySymbol(context);

        // 4. Sync-on-resume flag, reported as the SMS auto-track state
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        boolean smsEnabled = prefs.getBoolean("flutter.sync_on_app_resume_enabled", false);

        // The flag is sent as integer 1 or 0. last_sync is the time this row was built, not the
        // time of any stored sync.
        cursor.addRow(new Object[]{
            netBalance, monthlyIncome, monthlyExpenses, monthlyBudgetLimit, monthlyBudgetSpent, currency, smsEnabled ? 1 : 0, System.currentTimeMillis()
        });

        return cursor;
    }

    // Loads recent transactions, resolves account/category names, and maps note/type fields to display values.
    public static MatrixCursor getTransactions(Context context, SQLiteDatabase db) {
        String[] cols = {
            "id", "amount", "title", "type", "category", "account_name", "currency", "timestamp", "note", "is_auto_tracked"
        };
        MatrixCursor cursor = new MatrixCursor(cols);
        String currency = getCurrencySymbol(context);

        // The LEFT JOINs keep transactions whose category or account row is missing; those names
        // come back null and get defaults below. The ORDER BY scales seconds-based dates by 1000
        // so mixed units sort together. LIMIT keeps the 60 newest.
        String query = "SELECT t.id, t.amount, t.date, t.note, t.type, t.is_auto_tracked, " +
                       "c.name AS category_name, a.name AS account_name " +
                       "FROM transactions t " +
                       "LEFT JOIN categories c ON t.category_id = c.id " +
                       "LEFT JOIN accounts a ON t.account_id = a.id " +
                       "ORDER BY CASE WHEN t.date < ? THEN t.date * 1000 ELSE t.date END DESC LIMIT 60";

        try (Cursor c = db.rawQuery(query, new String[]{String.valueOf(MIN_MILLISECOND_DATE)})) {
            while (c.moveToNext()) {
                // Ids are sent as strings in every builder.
                String id = String.valueOf(c.getLong(0));
                double amount = c.getDouble(1);
                long dateMs = c.getLong(2);
                
                // Correct date from seconds to milliseconds if necessary
                if (dateMs < MIN_MILLISECOND_DATE) {
                    // For example, a stored 1,700,000,000 seconds becomes 1,700,000,000,000 ms, so
                    // every row reports milliseconds.
                    dateMs = dateMs * 1000L;
                }
                
                String note = c.getString(3);
                if (note == null) note = "";
                
                int typeInt = c.getInt(4);
                int isAutoTracked = c.getInt(5);
                // Any type other than 1, including unknown values, is shown as an expense.
                String typeStr = (typeInt == 1) ? "income" : "expense";
                String category = c.getString(6);
                if (category == null) category = "General";
                String accountName = c.getString(7);
                if (accountName == null) accountName = "Default Account";

                // When the note is empty, the title falls back to the category name, while the
                // note column still carries the empty string.
                String finalTitle = note.length() > 0 ? note : category;

                cursor.addRow(new Object[]{
                    id, amount, finalTitle, typeStr, category, accountName, currency, dateMs, note, isAutoTracked
                });
            }
        } catch (Exception ignored) {}

        return cursor;
    }

    // Returns one row per account with a type and color derived from its name.
    public static MatrixCursor getAccounts(Context context, SQLiteDatabase db) {
        String[] cols = {
            "id", "name", "type", "balance", "currency", "icon", "color"
        };
        MatrixCursor cursor = new MatrixCursor(cols);
        String currency = getCurrencySymbol(context);

        // Rows are ordered by id ascending, and a null name gets a placeholder rather than
        // dropping the row.
        try (Cursor c = db.rawQuery("SELECT id, name, balance FROM accounts ORDER BY id ASC", null)) {
            while (c.moveToNext()) {
                String id = String.valueOf(c.getLong(0));
                String name = c.getString(1);
                if (name == null) name = "Account";
                double balance = c.getDouble(2);
                
                // Locale.ROOT keeps the lowercasing independent of the device language, which
                // matters for letters such as the Turkish dotted and dotless i.
                String lowerName = name.toLowerCase(Locale.ROOT);
                // The type is a substring guess: "My Savings" lowercases to "my savings", contains
                // "sav", and becomes savings with the green color, while "Wallet" becomes
                // checking.
                String typeStr = lowerName.contains("sav") ? "savings" : "checking";
                String color = typeStr.equals("savings") ? "#34D399" : "#38BDF8";

                cursor.addRow(new Object[]{
                    id, name, typeStr, balance, currency, "account_balance_wallet", color
                });
            }
        } catch (Exception ignored) {}

        return cursor;
    }

    // Returns budget rows with spend summed from expense transactions in the budget's categories.
    public static MatrixCursor getBudgets(Context context, SQLiteDatabase db) {
        String[] cols = {
            "id", "name", "allocated", "spent", "period", "currency", "icon", "color"
        };
        MatrixCursor cursor = new MatrixCursor(cols);
        String currency = getCurrencySymbol(context);

        // A failure in this outer query leaves the cursor with whatever rows were already added.
        try (Cursor c = db.rawQuery("SELECT id, name, amount, period, icon, color FROM budgets", null)) {
            while (c.moveToNext()) {
                String id = String.valueOf(c.getLong(0));
                String name = c.getString(1);
                if (name == null) name = "Budget";
                double allocated = c.getDouble(2);
                String period = c.getString(3);
                if (period == null) period = "monthly";
                String icon = c.getString(4);
                if (icon == null) icon = "category";
                String color = c.getString(5);
                if (color == null) color = "#818CF8";

                // Query actual spent for this budget ID
                double spent = 0;
                // This runs once per budget row. It sums every expense transaction whose category
                // is linked to the budget through budget_categories, with no date filter. A
                // failure here leaves spent at 0 but still emits the row.
                try (Cursor spentC = db.rawQuery("SELECT SUM(t.amount) FROM transactions t JOIN budget_categories bc ON t.category_id = bc.category_id WHERE bc.budget_id = ? AND t.type = 0", new String[]{id})) {
                    if (spentC.moveToFirst() && !spentC.isNull(0)) {
                        spent = spentC.getDouble(0);
                    }
                } catch (Exception ignored) {}

                cursor.addRow(new Object[]{
                    id, name, allocated, spent, period, currency, icon, color
                });
            }
        } catch (Exception ignored) {}

        return cursor;
    }

    // For "sync_sms", scans new inbox SMS for debit/credit messages and records them as transactions.
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        // Any other method name is passed to the ContentProvider default at the end.
        if ("sync_sms".equals(method)) {
            Context context = getContext();
            if (context == null) return null;
            SQLiteDatabase db = DatabaseHelper.openDatabase(context);
            // If the database cannot be opened, the method still returns a Bundle with a count of
            // 0.
            int addedCount = 0;
            if (db != null) {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                    // The watermark is a millisecond SMS date from the previous run. 0 means no
                    // run has stored one yet.
                    long lastScannedTime = prefs.getLong("flutter.last_sms_scanned_time", 0L);
                    if (lastScannedTime <= 0L) {
                        // On first use the scan looks back seven days: 7*24*60*60*1000 =
                        // 604,800,000 ms. The L suffix keeps the product in long arithmetic.
                        lastScannedTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L);
                    }

                    // Sorting by date ascending lets latestDate rise steadily. If the inbox query
                    // throws, for example without SMS permission, the outer catch skips the rest,
                    // including the watermark update.
                    Cursor cursor = context.getContentResolver().query(
                            android.provider.Telephony.Sms.Inbox.CONTENT_URI,
                            new String[]{"_id", "address", "body", "date"},
                            "date > ?",
                            new String[]{String.valueOf(lastScannedTime)},
                            "date ASC"
                    );

                    // The keywords match anywhere in the body, case-insensitively, so "debit" also
                    // matches inside "debited". A body can match both patterns.
                    java.util.regex.Pattern debitKeywords = java.util.regex.Pattern.compile(
                            "(debited|debit|spent|deducted|paid|withdrawn|sent|txn|transaction)", java.util.regex.Pattern.CASE_INSENSITIVE);
                    java.util.regex.Pattern creditKeywords = java.util.regex.Pattern.compile(
                            "(credited|credit|received)", java.util.regex.Pattern.CASE_INSENSITIVE);
                    // Only an amount after "Rs" or "INR" is recognized. For example, "Rs.
                    // 1,250.50" captures "1,250.50", which becomes "1250.50" after the commas are
                    // removed. Only the first match in a body is used.
                    java.util.regex.Pattern amountPattern = java.util.regex.Pattern.compile(
                            "(?:Rs\\.?|INR\\.?)\\s*([0-9]+(?:,[0-9]+)*(?:\\.[0-9]+)?)", java.util.regex.Pattern.CASE_INSENSITIVE);

                    // Holds every sms_id already stored, so messages imported by earlier runs are
                    // skipped. It also grows as this run inserts, which catches repeats within the
                    // same batch.
                    java.util.Set<String> existingSmsIds = new java.util.LinkedHashSet<>();
                    Cursor existingCur = db.rawQuery("SELECT sms_id FROM transactions WHERE sms_id IS NOT NULL", null);
                    // The Java 9 resource form closes the already declared cursor when the block
                    // ends.
                    try (existingCur) {
                        while (existingCur.moveToNext()) {
                            existingSmsIds.add(existingCur.getString(0));
                        }
                    }

                    // These fallback ids of 1 are used when the accounts or categories table is
                    // empty.
                    int defaultAccountId = 1;
                    int defaultExpenseCategoryId = 1;
                    int defaultIncomeCategoryId = 1;

                    Cursor accCur = db.rawQuery("SELECT id FROM accounts LIMIT 1", null);
                    try (accCur) {
                        if (accCur.moveToFirst()) {
                            defaultAccountId = accCur.getInt(0);
                        }
                    }

                    // The loop overwrites on every match, so the last category of each type, in
                    // cursor order, becomes the default.
                    Cursor catCur = db.rawQuery("SELECT id, type FROM categories", null);
                    try (catCur) {
                        while (catCur.moveToNext()) {
                            int id = catCur.getInt(0);
                            int type = catCur.getInt(1);
                            if (type == 1) defaultIncomeCategoryId = id;
                            if (type == 0) defaultExpenseCategoryId = id;
                        }
                    }

                    // latestDate starts at the watermark and only ever rises.
                    long latestDate = lastScannedTime;
                    if (cursor != null) {
                        try (cursor) {
                            while (cursor.moveToNext()) {
                                String sms_id_str = cursor.getString(0);
                                String sender = cursor.getString(1);
                                if (sender == null) sender = "";
                                String body = cursor.getString(2);
                                if (body == null) body = "";
                                long date = cursor.getLong(3);

                                // The watermark advances before any filtering, so declined,
                                // unmatched or duplicate messages are not scanned again.
                                if (date > latestDate) {
                                    latestDate = date;
                                }

                                // Any message containing "declined" is skipped, even if it
                                // mentions an amount.
                                if (body.toLowerCase(Locale.ROOT).contains("declined")) continue;

                                boolean isCredit = creditKeywords.matcher(body).find();
                                boolean isDebit = debitKeywords.matcher(body).find();
                                if (!isCredit && !isDebit) continue;

                                java.util.regex.Matcher amountMatcher = amountPattern.matcher(body);
                                if (amountMatcher.find()) {
                                    String amountStr = amountMatcher.group(1);
                                    if (amountStr != null) {
                                        amountStr = amountStr.replace(",", "");
                                        double amtValue = 0;
                                        try {
                                            if (SmsAmount.isValid(amountStr)) {
                                                amtValue = Double.parseDouble(amountStr);
                                            }
                                        } catch (NumberFormatException ignored) {}

                                        // amtValue stays 0 when the amount check fails or parsing
                                        // throws, so the message is skipped without an insert.
                                        if (amtValue > 0) {
                                            // The key combines sender and inbox _id: sender "AB"
                                            // with _id "42" gives "SMS_AB_42".
                                            String uniqueSmsIdentifier = "SMS_" + sender + "_" + sms_id_str;
                                            if (existingSmsIds.contains(uniqueSmsIdentifier)) continue;

                                            // When both keyword sets match, credit wins and the
                                            // message is recorded as income.
                                            int txType = isCredit ? 1 : 0;
                                            int categoryId = (txType == 1) ? defaultIncomeCategoryId : defaultExpenseCategoryId;
                                            // The SMS date is in milliseconds, and it is stored in
                                            // seconds like transactions created through insert.
                                            long dateSeconds = date / 1000;
                                            String txTitle = sender + " (via SMS)";

                                            ContentValues tValues = new ContentValues();
                                            tValues.put("amount", amtValue);
                                            tValues.put("date", dateSeconds);
                                            tValues.put("note", txTitle);
                                            tValues.put("type", txType);
                                            tValues.put("category_id", categoryId);
                                            tValues.put("account_id", defaultAccountId);
                                            tValues.put("is_auto_tracked", 1);
                                            tValues.put("sms_id", uniqueSmsIdentifier);

                                            // insert returns -1 on failure. In that case the
                                            // message is not counted and no balance changes.
                                            long insertedId = db.insert("transactions", null, tValues);
                                            if (insertedId != -1) {
                                                existingSmsIds.add(uniqueSmsIdentifier);
                                                addedCount++;

                                                if (txType == 1) {
                                                    // SMS imports always credit or debit the default
                                                    // account chosen above.
                                                    db.execSQL("UPDATE accounts SET balance = balance + ? WHERE id = ?", new Object[]{amtValue, defaultAccountId});
                                                } else {
                                                    db.execSQL("UPDATE accounts SET balance = balance - ? WHERE id = ?", new Object[]{amtValue, defaultAccountId});
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The watermark is saved even when nothing was added. apply writes it
                    // asynchronously.
                    prefs.edit().putLong("flutter.last_sms_scanned_time", latestDate).apply();

                    // Notify observers of the changed tables
                    if (addedCount > 0) {
                        // Observers of these three URIs are told to re-query only when at least
                        // one row was added.
                        context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/transactions"), null);
                        context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/summary"), null);
                        context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/accounts"), null);
                    }
                } catch (Exception ignored) {
                } finally {
                    db.close();
                }
            }
            // synced_count holds the number of transactions inserted in this call.
            Bundle result = new Bundle();
            result.putInt("synced_count", addedCount);
            return result;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Context context = getContext();
        if (context == null) return null;

        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        if (db == null) return null;
        // The null check sits outside the try, so it closes the database itself before returning.
        if (values == null) {
            db.close();
            return null;
        }

        try {
            // Only the transactions URI accepts inserts. Other URIs return null, and the finally
            // block still closes the database.
            if (uriMatcher.match(uri) != TRANSACTIONS) return null;

            double amount = 0.0;
            // A missing amount is stored as 0.0.
            Double amtObj = values.getAsDouble("amount");
            if (amtObj != null) {
                amount = amtObj;
            }

            int type = 0;
            // type may be a number or a string. "income" in any case gives 1, any other string
            // gives 0, and a missing type also gives 0.
            Object typeObj = values.get("type");
            if (typeObj instanceof Number) {
                type = ((Number) typeObj).intValue();
            } else if (typeObj instanceof String) {
                String typeStr = (String) typeObj;
                type = "income".equalsIgnoreCase(typeStr) ? 1 : 0;
            }

            // The note falls back to "title", then to an empty string.
            String note = values.getAsString("note");
            if (note == null) {
                String title = values.getAsString("title");
                note = title != null ? title : "";
            }

            Integer categoryId = values.getAsInteger("category_id");
            Integer accountId = values.getAsInteger("account_id");
            String categoryName = values.getAsString("category");

            if (categoryId == null && categoryName != null) {
                // With no wildcards, LIKE matches the whole name case-insensitively for ASCII
                // letters in SQLite, but % or _ in the given name act as wildcards. The first
                // match wins.
                try (Cursor c = db.rawQuery("SELECT id FROM categories WHERE name LIKE ? LIMIT 1", new String[]{categoryName})) {
                    if (c.moveToFirst()) categoryId = c.getInt(0);
                }
            }
            if (categoryId == null) {
                // When no id or name resolves, the first category row is used, and 1 is used if
                // the table is empty.
                try (Cursor c = db.rawQuery("SELECT id FROM categories LIMIT 1", null)) {
                    if (c.moveToFirst()) categoryId = c.getInt(0);
                }
            }
            if (categoryId == null) categoryId = 1;

            // "account_name" takes priority over "account" as the name to look up.
            String accountName = values.getAsString("account_name");
            if (accountName == null) accountName = values.getAsString("account");

            if (accountId == null && accountName != null) {
                try (Cursor c = db.rawQuery("SELECT id FROM accounts WHERE name LIKE ? LIMIT 1", new String[]{accountName})) {
                    if (c.moveToFirst()) accountId = c.getInt(0);
                }
            }
            if (accountId == null) {
                try (Cursor c = db.rawQuery("SELECT id FROM accounts LIMIT 1", null)) {
                    if (c.moveToFirst()) accountId = c.getInt(0);
                }
            }
            if (accountId == null) accountId = 1;

            // timestamp, then date, then the current time are read as milliseconds and stored as
            // seconds. For example, 1,700,000,123,456 becomes 1,700,000,123.
            Long timestampMs = values.getAsLong("timestamp");
            if (timestampMs == null) {
                timestampMs = values.getAsLong("date");
            }
            if (timestampMs == null) {
                timestampMs = System.currentTimeMillis();
            }
            long timestampS = timestampMs / 1000;

            ContentValues tValues = new ContentValues();
            tValues.put("amount", amount);
            tValues.put("date", timestampS);
            tValues.put("note", note);
            tValues.put("type", type);
            tValues.put("category_id", categoryId);
            tValues.put("account_id", accountId);
            // Rows created here are marked as manual and carry no sms_id.
            tValues.put("is_auto_tracked", 0);

            long insertedId = db.insert("transactions", null, tValues);
            // A failed insert changes no balance and returns null.
            if (insertedId == -1) return null;

            // A numeric type other than 0 or 1 is inserted but changes no balance.
            if (type == 0) {
                db.execSQL("UPDATE accounts SET balance = balance - ? WHERE id = ?", new Object[]{amount, accountId});
            } else if (type == 1) {
                db.execSQL("UPDATE accounts SET balance = balance + ? WHERE id = ?", new Object[]{amount, accountId});
            }

            // The incoming URI is notified as given, along with summary and accounts.
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/summary"), null);
            context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/accounts"), null);

            // setPackage limits delivery of this broadcast to receivers in the named package.
            Intent refreshIntent = new Intent("com.sampledev.redoshi.TRANSACTION_ADDED");
            refreshIntent.setPackage("com.sampledev.redoshi");
            refreshIntent.putExtra("id", String.valueOf(insertedId));
            refreshIntent.putExtra("amount", amount);
            refreshIntent.putExtra("type", type);
            context.sendBroadcast(refreshIntent);

            // The new row id is appended to the request URI, for example transactions/57.
            return ContentUris.withAppendedId(uri, insertedId);
        } catch (Exception ignored) {
            return null;
        } finally {
            db.close();
        }
    }

    /**
     * Updates and deletes are not supported, and both report zero affected rows.
     */
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    /**
     * Summary is an item type because it always returns a single row. The others are dir types
     * because they return lists.
     */
    @Override public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SUMMARY: return "vnd.android.cursor.item/vnd.com.sampledev.redoshi.summary";
            case ACCOUNTS: return "vnd.android.cursor.dir/vnd.com.sampledev.redoshi.accounts";
            case TRANSACTIONS: return "vnd.android.cursor.dir/vnd.com.sampledev.redoshi.transactions";
            case BUDGETS: return "vnd.android.cursor.dir/vnd.com.sampledev.redoshi.budgets";
            default: return null;
        }
    }

    /**
     * No setup is done here, and the database is opened on demand in each call.
     */
    @Override public final boolean onCreate() { return true; }

    /**
     * Returns "$" when the key is absent, when the stored value is null, or when reading
     * preferences throws.
     */
    public static String getCurrencySymbol(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String sym = prefs.getString("flutter.currency_symbol", "$");
            return sym != null ? sym : "$";
        } catch (Exception ignored) {
            return "$";
        }
    }
}
