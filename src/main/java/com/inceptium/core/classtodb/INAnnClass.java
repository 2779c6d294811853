package com.inceptium.core.classtodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a field is saved: save "1" in the database, type the kind of value, json_Include "1" in the JSON file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface INAnnClass {

    /**
     * The defaults "1" save the field and include it in JSON.
     */
    String save() default "1";

    int type() default 0;

    String json_Include() default "1";
}
