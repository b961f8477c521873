// Stand-in for ActiveAndroid's com.activeandroid.query.From (the ORM is not on any registry).
// The rest of a Select/Delete chain: where (clauses joined with AND, "?" arguments bound in
// order), orderBy, limit; execute() runs it (a Select returns the rows as models, a Delete
// returns null), executeSingle() the first row (LIMIT 1) of a Select or null.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Select or Delete chain supports only where, orderBy and limit here; ActiveAndroid's From also
 * offers joins, groupBy, having and offset.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mSelect;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean select) {
        mType = type;
        mSelect = select;
    }

    public From where(String clause) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        if (args != null) {
            Collections.addAll(mArguments, args);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public String toSql() {
        return sql(mSelect ? "SELECT *" : "DELETE", mLimit);
    }

    public String[] getArguments() {
        String[] args = new String[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = mArguments.get(i);
            args[i] = arg == null ? null : String.valueOf(arg);
        }
        return args;
    }

    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(mType);
        SQLiteDatabase db = ActiveAndroid.getDatabase(info);
        if (!mSelect) {
            db.execSQL(toSql(), mArguments.toArray());
            return null;
        }
        return query(db, info, toSql());
    }

    public <T extends Model> T executeSingle() {
        TableInfo info = TableInfo.of(mType);
        List<T> list = query(ActiveAndroid.getDatabase(info), info, sql("SELECT *", "1"));
        return list.isEmpty() ? null : list.get(0);
    }

    private <T extends Model> List<T> query(SQLiteDatabase db, TableInfo info, String sql) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, getArguments())) {
            while (cursor.moveToNext()) {
                list.add(info.<T>fromCursor(cursor));
            }
        }
        return list;
    }

    private String sql(String verb, String limit) {
        StringBuilder sql = new StringBuilder(verb).append(" FROM ").append(TableInfo.of(mType).getTableName());
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
