package app.ui;

import java.util.Arrays;
import java.util.List;

public final class SingleItemListUtil {
    /**
     * Places item in a one-element array and passes it to Arrays.asList.
     */
    public static List wrap(Object item) {
        return Arrays.asList(new Object[]{item});
    }
}
