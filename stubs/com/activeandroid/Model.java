// Stand-in for ActiveAndroid's com.activeandroid.Model (the ORM is not on any registry).
// Base of the @Table entities: save() inserts (first time, setting the id) or updates the row by
// its "Id" column. getId() is the only public getter, so fastjson2 writes a model as its @Column
// fields plus "id".
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(info);
        if (mId == null) {
            mId = db.insertOrThrow(info.getTableName(), null, info.toValues(this));
        } else {
            db.update(info.getTableName(), info.toValues(this), TableInfo.ID + "=?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    @Override
    public String toString() {
        return TableInfo.of(getClass()).getTableName() + "@" + getId();
    }
}
