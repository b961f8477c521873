// Stand-in for ActiveAndroid's com.activeandroid.query.Delete (the ORM is not on any registry).
// new Delete().from(X.class) starts "DELETE FROM <table>".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
