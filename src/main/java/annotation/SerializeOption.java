package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * serialize = false keeps a field or getter out of the JSON that fastjson2 writes. fastjson2 does
 * not read this annotation itself; SerializeFilters.register installs the filter that does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface SerializeOption {
    boolean serialize() default true;
}
