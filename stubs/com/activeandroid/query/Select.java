// Stand-in for ActiveAndroid's com.activeandroid.query.Select (the ORM is not on any registry).
// new Select().from(X.class) starts "SELECT * FROM <table>".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
