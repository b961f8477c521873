package app.ui;

import java.util.List;

import app.collection.ArrayUtils;

public final class SingleItemList {
    /**
     * Places item in a one-element array and passes it to ArrayUtils.asList.
     */
    public static List wrap(Object item) {
        return ArrayUtils.asList(new Object[]{item});
    }
}
