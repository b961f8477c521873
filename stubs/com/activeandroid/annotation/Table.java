// Stand-in for ActiveAndroid's com.activeandroid.annotation.Table (the library is not on any registry).
// Names the SQLite table of a Model subclass; the id column is always "Id".
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
