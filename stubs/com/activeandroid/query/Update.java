// Stand-in for ActiveAndroid's com.activeandroid.query.Update (the ORM is not on any registry).
// new Update(X.class).set("a=?", v) starts "UPDATE <table> SET a=?".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set, Object... args) {
        Set query = new Set(mType, set);
        query.addSetArguments(args);
        return query;
    }
}
