/*
 * Runs the callback only for a non-null value, and for a String only when it is also non-empty;
 * blank strings such as a single space still pass.
 */
package app.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class NullSafeUtils {
    public static <E> void ifNotEmpty(E target, Consumer<E> callback) {
        if (target instanceof String) {
            if (StringUtils.isNotEmpty((String) target)) {
                callback.accept(target);
            }
        } else if (target != null) {
            callback.accept(target);
        }
    }
}
