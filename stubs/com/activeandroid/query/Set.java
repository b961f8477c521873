// Stand-in for ActiveAndroid's com.activeandroid.query.Set (the ORM is not on any registry).
// "UPDATE <table> SET <set> [WHERE <where>]"; arguments are bound set-arguments first, then
// where-arguments, each in the order written.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mSetArguments = new ArrayList<>();
    private final List<Object> mWhereArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set) {
        mType = type;
        mSet = set;
    }

    void addSetArguments(Object[] args) {
        if (args != null) {
            Collections.addAll(mSetArguments, args);
        }
    }

    /**
     * Each call here adds its clause with AND and appends its arguments, whereas in ActiveAndroid
     * a later where replaces the earlier clause and its arguments.
     */
    public Set where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append(clause);
        if (args != null) {
            Collections.addAll(mWhereArguments, args);
        }
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder("UPDATE ").append(TableInfo.of(mType).getTableName())
                .append(" SET ").append(mSet);
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        return sql.toString();
    }

    public String[] getArguments() {
        Object[] args = arguments();
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return strings;
    }

    public void execute() {
        ActiveAndroid.getDatabase(TableInfo.of(mType)).execSQL(toSql(), arguments());
    }

    private Object[] arguments() {
        List<Object> all = new ArrayList<>(mSetArguments);
        all.addAll(mWhereArguments);
        return all.toArray();
    }
}
