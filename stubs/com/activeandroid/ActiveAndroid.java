// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the ORM is not on any registry).
// Opens the app's SQLite database (name from the manifest meta-data AA_DB_NAME, else "Application.db")
// on android.database.sqlite and creates each model's table on its first use.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.HashSet;

public final class ActiveAndroid {
    private static final String DEFAULT_DB_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final HashSet<String> sCreatedTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper != null && sContext == appContext) {
            return;
        }
        // A new application context (a new process start, or a new test application) gets its own helper.
        if (sHelper != null) {
            sHelper.close();
        }
        sContext = appContext;
        sCreatedTables.clear();
        sHelper = new SQLiteOpenHelper(appContext, databaseName(appContext), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model (see getDatabase(TableInfo)).
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The database, with the model's table (and its indexes) created if this process has not yet done so. */
    public static synchronized SQLiteDatabase getDatabase(TableInfo info) {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (!sCreatedTables.contains(info.getTableName())) {
            db.execSQL(info.createTableSql());
            for (String sql : info.createIndexSql()) {
                db.execSQL(sql);
            }
            sCreatedTables.add(info.getTableName());
        }
        return db;
    }

    private static String databaseName(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                String name = meta.getString("AA_DB_NAME");
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: default name
        }
        return DEFAULT_DB_NAME;
    }
}
