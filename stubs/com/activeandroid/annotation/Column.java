// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (the library is not on any registry).
// Marks a Model field stored in the column "name"; index = true also creates index_<table>_<name>.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean index() default false;
}
