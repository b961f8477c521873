package app.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    /**
     * A new modifiable (and serializable) list of the array's elements.
     */
    public static List asList(Object[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
