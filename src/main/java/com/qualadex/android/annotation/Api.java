package com.qualadex.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a model class is reached on the REST API (under https://api.example/api/v3).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {

    /** REST path of the resource, e.g. "flashcard_states". */
    String path();

    /** Extra query parameters, "a=b&c=d". */
    String params() default "";

    /** Page size; 0 downloads everything in one request. */
    int limit() default 0;
}
